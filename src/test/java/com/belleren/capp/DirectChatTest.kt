/*
 * Robolectric tests of the direct chat tab, with the SIM and network country set to gb. A typed
 * number and message open WhatsApp through an api.whatsapp.com send link. Without WhatsApp
 * installed the store opens instead, and an empty number only shows a toast. A URL-encoded number
 * on the clipboard fills the country code and the number at start, and a malformed one is left
 * out.
 */
package com.belleren.capp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.belleren.capp.TestApp.selectTab
import com.belleren.capp.TestApp.start
import com.facebook.ads.AdView
import com.hbb20.CountryCodePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DirectChatTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The country is set before every test, so a number typed without a country code gets 44 in
     * front, as the first test shows.
     */
    @Before
    fun inGreatBritain() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setSimCountryIso("gb")
        telephony.setNetworkCountryIso("gb")
    }

    /**
     * Registers a package named com.whatsapp so the screen finds WhatsApp installed; without it,
     * the store page opens.
     */
    private fun installWhatsApp() = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.whatsapp"
        applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp" }
    })

    private fun openDirectChat(): MainActivity = start().also { selectTab(it, R.id.nav_direct_chat) }

    private fun MainActivity.startChat(number: String) {
        findViewById<EditText>(R.id.phone_number).setText(number)
        findViewById<EditText>(R.id.message).setText("hi there")
        findViewById<Button>(R.id.start_chat_btn).performClick()
    }

    @Test
    fun startChatOpensWhatsAppWithNumberAndMessage() {
        installWhatsApp()
        val main = openDirectChat()
        assertTrue(main.findViewById<LinearLayout>(R.id.bottom_ad_container).getChildAt(0) is AdView)
        main.startChat("2079460000")

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.whatsapp", intent.`package`)
        // The phone value is the picker's 44 followed by the typed digits, and the text is
        // form-encoded, with a space as '+'.
        assertEquals("https://api.whatsapp.com/send?phone=442079460000&text=hi+there", intent.dataString)
        assertTrue(TestApp.prefs().getBoolean(OPEN_RATING_DIALOG, false))
        // The order of the analytics parameters is not fixed, so either order passes.
        assertTrue(TestApp.analytics().contains("event: Send Direct number=442079460000 message=hi there")
                || TestApp.analytics().contains("event: Send Direct message=hi there number=442079460000"))
    }

    @Test
    fun withoutWhatsAppTheStoreOpens() {
        val main = openDirectChat()
        main.startChat("2079460000")
        assertEquals(app.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast())
        assertEquals("market://details?id=com.whatsapp", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun emptyNumberOnlyAsksForOne() {
        installWhatsApp()
        val main = openDirectChat()
        main.startChat("")
        assertEquals(app.getString(R.string.enter_phone_number), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aNumberOnTheClipboardIsPrefilled() {
        // %2B decodes to '+', so +1 selects country code 1 and the remaining digits fill the
        // number field.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "%2B12025550123"))
        val main = openDirectChat()
        assertEquals("1", main.findViewById<CountryCodePicker>(R.id.country_code_picker).selectedCountryCode)
        assertEquals("2025550123", main.findViewById<EditText>(R.id.phone_number).text.toString())
    }

    @Test
    fun aMalformedClipboardTextIsLeftOut() {
        // '%zz' is not a valid escape, so the decoding fails and the number field stays empty
        // without the screen failing.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "%2B1%zz"))
        assertEquals("", openDirectChat().findViewById<EditText>(R.id.phone_number).text.toString())
    }
}
