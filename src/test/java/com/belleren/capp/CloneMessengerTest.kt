/*
 * Robolectric tests of the clone messenger screen that MainActivity opens at start. They cover the
 * WebView's settings, bridge and progress, page finishes, the back-twice exit, the options menu,
 * blob downloads through PermissionRequesterActivity, writing blob data, page permission requests
 * and the file chooser. Most tests drive the WebView's clients and listeners by hand through its
 * shadow, and then assert on the last loaded URL, the started intents, toasts, prefs and the files
 * under TestApp's storage. Each file check expects a folder to hold exactly one file, so
 * cleanStorage runs after every test.
 */
package com.belleren.capp

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.belleren.capp.TestApp.prefs
import com.belleren.capp.TestApp.storage
import com.belleren.capp.clone.MyJavaScriptInterface
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CloneMessengerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This must equal the WHATS_URL pref saved at start; NavigationTest checks the same string.
     */
    private val whatsUrl = "https://web.whatsapp.com/\ud83c\udf10/en"
    private lateinit var main: MainActivity
    private lateinit var webView: WebView

    @After
    fun cleanUp() = TestApp.cleanStorage()

    private fun openClone() {
        main = TestApp.start()
        webView = main.findViewById(R.id.web_view)
    }

    /**
     * The menu is built the way the framework builds it, first created and then prepared, so its
     * items and their action views exist without a toolbar being drawn.
     */
    private fun menu(): MenuBuilder = MenuBuilder(main).also {
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, it)
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, it)
    }

    /**
     * Idles after the item is chosen, so any work it posts has run before the asserts.
     */
    private fun select(menu: MenuBuilder, id: Int) {
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id))
        TestApp.idle()
    }

    /**
     * A depth-first search for a TextView whose whole text equals text, wherever it sits in the
     * window.
     */
    private fun View.shows(text: String): Boolean = (this is TextView && this.text.toString() == text) ||
        (this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) })

    @Test
    fun pageLoadsWithSettingsBridgeAndProgress() {
        openClone()
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(prefs().getString(WHATS_USER_AGENT, null), webView.settings.userAgentString)
        assertEquals(whatsUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is MyJavaScriptInterface)

        val progress = main.findViewById<ProgressBar>(R.id.progress_web)
        // At progress 40 the bar takes the value, and the last loaded URL is already the
        // stylesheet script, so the CSS is injected while the page is still loading.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, progress.progress)
        // NO_WRAP gives one unbroken Base64 line; with wrapping, the contains check against the
        // injected script would fail.
        val css = Base64.encodeToString(app.assets.open("styleFocus.css").readBytes(), Base64.NO_WRAP)
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("window.atob('$css')"))
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun aTurnedAwayPageOpensTheBrowserAndOthersAskForRating() {
        openClone()
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://www.whatsapp.com/")
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(whatsUrl, browser.dataString)
        assertFalse(prefs().getBoolean(OPEN_RATING_DIALOG, false))

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://web.whatsapp.com/")
        assertTrue(prefs().getBoolean(OPEN_RATING_DIALOG, false))
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        openClone()
        // The first press only shows a toast. After two seconds the window has passed, so the
        // second press acts as a new first press and shows a second toast. The third press, inside
        // the window, finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("Click again to back", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun menuReloadsTakesScreenshotsAndSwitchesInvisibleMode() {
        TestApp.grantStorage()
        openClone()
        val menu = menu()
        // Progress 50 loads the CSS script. The check after the reload therefore shows that the
        // reload loaded the saved URL anew, rather than seeing an old value.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 50)
        select(menu, R.id.menu_reload)
        assertEquals(whatsUrl, shadowOf(webView).lastLoadedUrl)

        select(menu, R.id.menu_screenshot)
        // Exactly one .jpg must be written to the screenshots folder, and its name must hold no
        // ':' or space.
        val shot = File(storage, APP_SAVED_DIR_SCREENSHOTS).listFiles()!!.single { it.name.endsWith(".jpg") }
        assertFalse(shot.name.contains(':') || shot.name.contains(' '))
        assertTrue(main.window.decorView.shows(app.getString(R.string.screenshot_captured)))

        val label = main.findViewById<TextView>(R.id.invisible_mode)
        val switch = menu.findItem(R.id.menu_invisible_mode).actionView as SwitchCompat
        // Unchecking the switch stores false at once. The label changes only on the next
        // onPageStarted, so that call comes before the label is read.
        switch.isChecked = false
        assertFalse(prefs().getBoolean(INVISIBLE_MODE_ENABLED, true))
        shadowOf(webView).webViewClient.onPageStarted(webView, whatsUrl, null)
        assertEquals(app.getString(R.string.text_invisible_disabled), label.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.online_green), (label.background as ColorDrawable).color)

        // Checking the switch again gives, on the next page start, the enabled text in black and a
        // toast.
        switch.isChecked = true
        shadowOf(webView).webViewClient.onPageStarted(webView, whatsUrl, null)
        assertEquals(app.getString(R.string.text_invisible_enabled), label.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.black), label.currentTextColor)
        assertEquals(app.getString(R.string.invisible_mode_enabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobDownloadAsksForStorageThenLoadsTheScript() {
        openClone()
        val blob = "blob:https://web.whatsapp.com/1f2e"
        // Storage is not granted in this test, so a blob URL starts PermissionRequesterActivity
        // with the permission in its extra instead of downloading.
        shadowOf(webView).downloadListener.onDownloadStart(blob, "agent", "", "application/pdf", 10)
        val ask = shadowOf(main).nextStartedActivity
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.getStringExtra("permissionToRequest"))

        // The requester is driven by hand: its one request is answered as granted, and its result
        // code is then fed back to MainActivity. MainActivity then shows a toast and loads the
        // script that fetches the blob.
        val requester = Robolectric.buildActivity(PermissionRequesterActivity::class.java, ask).setup().get()
        val asked = shadowOf(requester).lastRequestedPermission
        requester.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(PERMISSION_GRANTED_RESULT, shadowOf(requester).resultCode)
        assertTrue(requester.isFinishing)

        shadowOf(main).receiveResult(ask, shadowOf(requester).resultCode, null)
        assertEquals(app.getString(R.string.downloading_started), ShadowToast.getTextOfLatestToast())
        assertEquals(MyJavaScriptInterface.buildBlobDownloadScript(blob), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun nonBlobDownloadOnlyLogs() {
        TestApp.grantStorage()
        openClone()
        // With storage granted, a URL that is not a blob only loads a console log line.
        shadowOf(webView).downloadListener.onDownloadStart("https://example.com/a.pdf", "agent", "", "application/pdf", 10)
        assertEquals("javascript: console.log('It is not a Blob URL');", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun refusedPermissionFinishesWithDenied() {
        // This test builds the requester on its own, with no MainActivity. The single permission
        // from the extra is requested, and a denial finishes the requester with
        // PERMISSION_DENIED_RESULT.
        val ask = Intent(app, PermissionRequesterActivity::class.java)
            .putExtra("permissionToRequest", Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val requester = Robolectric.buildActivity(PermissionRequesterActivity::class.java, ask).setup().get()
        val asked = shadowOf(requester).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        requester.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(PERMISSION_DENIED_RESULT, shadowOf(requester).resultCode)
        assertTrue(requester.isFinishing)
    }

    @Test
    fun blobDataOfAKnownTypeIsWrittenAndNotified() {
        TestApp.grantStorage()
        openClone()
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as MyJavaScriptInterface
        // The data URL's MIME type picks the file name's prefix and extension. Here
        // application/pdf gives WhatsappPDF_..._.pdf, and the decoded bytes must equal the
        // original bytes.
        val bytes = "%PDF-1.4 test".toByteArray()
        bridge.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))

        val written = File(storage, "WhatsClone Messenger/WhatsClone WhatsApp Files").listFiles()!!.single()
        assertTrue(written.name.startsWith("WhatsappPDF_") && written.name.endsWith("_.pdf"))
        assertArrayEquals(bytes, written.readBytes())
        // A finished write posts one notification on MYCHANNEL and shows a toast.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("MYCHANNEL", notification.channelId)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download complete"))

        // Deleting the pdf keeps single() valid for the xlsx that is written next into the same
        // folder.
        written.delete()
        val sheet = "PK sheet".toByteArray()
        bridge.getBase64FromBlobData("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64," +
            Base64.encodeToString(sheet, Base64.NO_WRAP))
        val xlsx = File(storage, "WhatsClone Messenger/WhatsClone WhatsApp Files").listFiles()!!.single()
        assertTrue(xlsx.name.endsWith("_.xlsx"))
        assertArrayEquals(sheet, xlsx.readBytes())
    }

    @Test
    fun pagePermissionRequestsGetOnlyTheCaptureTheUserAllowed() {
        openClone()
        var granted: List<String>? = null
        var denied = false
        // A fake request records the resources that were granted, or whether deny was called.
        fun ask(vararg asked: String) = shadowOf(webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://web.whatsapp.com/")
            override fun getResources(): Array<String> = arrayOf(*asked)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { denied = true }
        })
        // Without the CAMERA permission, a request for video capture and protected media is denied
        // as a whole.
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        assertTrue(denied)
        assertNull(granted)

        // Once CAMERA is granted, a request for video and audio capture is granted video only,
        // since no audio permission is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }

    @Test
    fun blobDataOfAnUnknownTypeIsIgnored() {
        TestApp.grantStorage()
        openClone()
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as MyJavaScriptInterface
        // text/plain has no file type, so nothing is written, not even the app's folder, and no
        // notification is posted.
        bridge.getBase64FromBlobData("data:text/plain;base64," + Base64.encodeToString("hi".toByteArray(), Base64.NO_WRAP))
        assertFalse(File(storage, "WhatsClone Messenger").exists())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun fileChooserHandsTheChosenFilesToThePage() {
        openClone()
        // The value starts non-null, so the final assertNull proves that the callback was called
        // on cancel.
        var received: Array<Uri>? = arrayOf()
        val callback = ValueCallback<Array<Uri>> { received = it }
        val chromeClient = shadowOf(webView).webChromeClient

        // The chooser wraps an ACTION_GET_CONTENT for any type and offers a camera capture as its
        // initial intent.
        chromeClient.onShowFileChooser(webView, callback, null)
        val chooser = shadowOf(main).nextStartedActivity
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("*/*", content.type)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
            (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent).action)
        val one = Uri.parse("content://media/1")
        // One chosen file arrives in data. Several arrive in clipData and keep their order. A
        // cancel hands null to the page.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(one))
        assertArrayEquals(arrayOf(one), received)

        chromeClient.onShowFileChooser(webView, callback, null)
        val two = Uri.parse("content://media/2")
        val several = Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, several)
        assertArrayEquals(arrayOf(one, two), received)

        chromeClient.onShowFileChooser(webView, callback, null)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertNull(received)
    }
}
