/*
 * Opens MainActivity right away and finishes itself, so Back from MainActivity does not return to
 * this screen.
 */
package com.belleren.capp

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        val intent = Intent(this,MainActivity::class.java)
        startActivity(intent)
        finish()

    }
}
