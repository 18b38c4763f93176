package com.belleren.capp

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * Asks for the permission named by the "permissionToRequest" extra and finishes with
 * PERMISSION_GRANTED_RESULT or PERMISSION_DENIED_RESULT for the caller's onActivityResult.
 */
class PermissionRequesterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the request is still pending, so it is not asked twice.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, arrayOf(intent.getStringExtra("permissionToRequest")), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        setResult(if (granted) PERMISSION_GRANTED_RESULT else PERMISSION_DENIED_RESULT)
        finish()
    }
}
