/*
 * Robolectric tests of the settings tab and the rating dialog. Share and feedback go out through
 * chooser intents, and the feedback mail carries a block of device lines. The rating dialog, found
 * by its "RateTheApp" tag, shows only when OPEN_RATING_DIALOG is set, NEVER_SHOW_RATE_AGAIN is not
 * set and enough time has passed since TIME_OF_RATING. Showing it clears the flag and stores the
 * time. Each of its buttons stores the checkbox and starts its own intent.
 */
package com.belleren.capp

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belleren.capp.TestApp.analytics
import com.belleren.capp.TestApp.prefs
import com.belleren.capp.TestApp.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndRatingTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun openSettings() = start().also { TestApp.selectTab(it, R.id.nav_settings) }

    /**
     * Share and mail go through a chooser; this checks the chooser and returns the intent inside
     * it.
     */
    private fun Intent.chosen(): Intent {
        assertEquals(Intent.ACTION_CHOOSER, action)
        return getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun shareSendsTheAppText() {
        val main = openSettings()
        main.findViewById<TextView>(R.id.settings_share).performClick()
        val sent = shadowOf(main).nextStartedActivity.chosen()
        assertEquals("text/plain", sent.type)
        // The shared text is the share_app_text string, filled with the app's name and package.
        assertEquals(app.getString(R.string.share_app_text, "Capp", "com.belleren.capp"), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun feedbackMailCarriesTheDeviceBlock() {
        val main = openSettings()
        main.findViewById<TextView>(R.id.send_feedback).performClick()
        val mail = shadowOf(main).nextStartedActivity.chosen()
        assertEquals("message/rfc822", mail.type)
        assertEquals(listOf("feedback@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Capp feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The leading space and the newline pin the exact form of a line in the device block.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(" App Version: 1.6 (7)\n"))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(" Package: com.belleren.capp\n"))
    }

    @Test
    fun versionLabelShowsNameAndCode() {
        assertEquals("Version 1.6 (7)", openSettings().findViewById<TextView>(R.id.app_version).text.toString())
    }

    private fun rateDialog(): Pair<MainActivity, Dialog?> {
        val main = start()
        // A null dialog means this start showed no rating dialog.
        return main to (main.supportFragmentManager.findFragmentByTag("RateTheApp") as DialogFragment?)?.dialog
    }

    @Test
    fun rateDialogShowsOnceWhenDue() {
        prefs().edit().putBoolean(OPEN_RATING_DIALOG, true).commit()
        val before = System.currentTimeMillis()
        // A due dialog shows, clears its flag, stores a time no earlier than before and logs an
        // event. A second start then finds nothing due.
        assertTrue(rateDialog().second!!.isShowing)
        assertFalse(prefs().getBoolean(OPEN_RATING_DIALOG, true))
        assertTrue(prefs().getLong(TIME_OF_RATING, 0) >= before)
        assertTrue(analytics().contains("event: Show Rate"))
        assertNull(rateDialog().second)
    }

    @Test
    fun rateDialogWaitsForTheIntervalAndNeverAgain() {
        // TIME_OF_RATING is set one minute less than 259200000 ms ago, which is too recent, so no
        // dialog shows.
        prefs().edit().putBoolean(OPEN_RATING_DIALOG, true)
            .putLong(TIME_OF_RATING, System.currentTimeMillis() - 259200000L + 60000L).commit()
        assertNull(rateDialog().second)
        // A time of 0 is old enough, but the never flag still stops the dialog. OPEN_RATING_DIALOG
        // stays true because no dialog was shown.
        prefs().edit().putLong(TIME_OF_RATING, 0).putBoolean(NEVER_SHOW_RATE_AGAIN, true).commit()
        assertNull(rateDialog().second)
        assertTrue(prefs().getBoolean(OPEN_RATING_DIALOG, false))
    }

    private fun clickInDueDialog(button: Int, neverAgain: Boolean): MainActivity {
        // Each call makes the dialog due and clears the never flag, so the checkbox alone decides
        // what the click stores.
        prefs().edit().putBoolean(OPEN_RATING_DIALOG, true).putLong(TIME_OF_RATING, 0)
            .remove(NEVER_SHOW_RATE_AGAIN).commit()
        val (main, dialog) = rateDialog()
        // The time is set to 1 after the dialog shows, so a later value above 1 proves that the
        // button stored a fresh time.
        prefs().edit().putLong(TIME_OF_RATING, 1).commit()
        dialog!!.findViewById<CheckBox>(R.id.rate_check).isChecked = neverAgain
        dialog.findViewById<TextView>(button).performClick()
        TestApp.idle()
        // The default is the opposite of the expected value, so the assert fails if nothing was
        // stored.
        assertEquals(neverAgain, prefs().getBoolean(NEVER_SHOW_RATE_AGAIN, !neverAgain))
        return main
    }

    @Test
    fun dialogButtonsStoreTheCheckboxAndStartTheirIntents() {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belleren.capp"))
        // A resolvable activity for the market URI lets the rate button start it.
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Details" }
        })
        var main = clickInDueDialog(R.id.rate_btn, neverAgain = true)
        assertEquals(market.dataString, shadowOf(main).nextStartedActivity.dataString)

        // Once com.google.android.gm is installed, the suggestion mail is aimed at that package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gm" }
        })
        main = clickInDueDialog(R.id.suggestion_btn, neverAgain = false)
        val mail = shadowOf(main).nextStartedActivity.chosen()
        assertEquals("com.google.android.gm", mail.`package`)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(" App Version: 1.6 (7)\n"))

        // Dismiss also stores the checkbox, and it writes a new TIME_OF_RATING, which restarts the
        // wait.
        clickInDueDialog(R.id.dismiss_btn, neverAgain = true)
        assertTrue(prefs().getLong(TIME_OF_RATING, 0) > 1)
    }
}
