package com.belleren.capp

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Starts the app as the launcher does and reads what it shows. */
object TestApp {
    /** Where the code's absolute paths point; startProcess sets external storage to it. */
    val storage = File("/storage/emulated/0")

    /**
     * The system creates the manifest's content providers when the app's process starts; Robolectric
     * creates them only when first asked for, so this asks for each.
     */
    fun startProcess() {
        storage.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            .forEach { app.contentResolver.acquireContentProviderClient(it.authority)!!.close() }
    }

    lateinit var controller: ActivityController<MainActivity>

    fun start(): MainActivity {
        startProcess()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        idle()
        return controller.get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun nav(main: MainActivity): NavController =
        (main.supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment).navController

    fun shown(main: MainActivity): Fragment =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_container)!!
            .childFragmentManager.primaryNavigationFragment!!

    fun selectTab(main: MainActivity, id: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        idle()
    }

    /** The clone tab after the saved flag turned the clone screen off: the main menu. */
    fun showMainMenu(main: MainActivity) {
        prefs().edit().putBoolean("show_clone_messenger_7", false).commit()
        selectTab(main, R.id.nav_direct_chat)
        selectTab(main, R.id.nav_clone_messenger)
    }

    fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences(PREF_KEY, 0)

    fun analytics(): List<String> = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    fun grantStorage() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun cleanStorage() {
        for (dir in listOf("WhatsApp", "WhatsClone Messenger", "Download/WhatsClone Messenger", "DCIM/WhatsClone Messenger")) {
            File(storage, dir).apply { deleteRecursively(); parentFile!!.delete() } // the parent only if empty
        }
    }
}
