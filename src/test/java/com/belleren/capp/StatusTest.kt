/*
 * Robolectric tests that drive the status screens end to end: the recent grid, saving a status,
 * the saved tab, preview delete and share, and refusing the storage permission. status() writes
 * fake status files on the emulated external storage and registers a video length for each one,
 * openStatus() launches the app through TestApp and opens the save-status tab, page() and cell()
 * reach a tab's grid and one laid-out cell, and openPreview() turns a cell click into a running
 * preview activity. Each test grants storage before starting the app, except the refusal test, and
 * cleanUp() deletes the created folders after every test.
 */
package com.belleren.capp

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.belleren.capp.TestApp.analytics
import com.belleren.capp.TestApp.nav
import com.belleren.capp.TestApp.selectTab
import com.belleren.capp.TestApp.start
import com.belleren.capp.TestApp.storage
import com.belleren.capp.status.RecentStatusFragment
import com.belleren.capp.status.SavedStatusFragment
import com.belleren.capp.status.StatusActivityPreview
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import org.junit.After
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Saved copies are expected in this folder; the tests read it directly to check a copy's
     * content or a deletion.
     */
    private val savedDir = File(storage, "WhatsClone Messenger/WhatsClone WhatsApp Statuses")

    @After
    fun cleanUp() = TestApp.cleanStorage()

    /**
     * The file's text lets a test compare a saved copy byte for byte, and its modification time
     * sets the grid order: in the first test, 2_000_000 puts new.mp4 ahead of old.jpg at
     * 1_000_000.
     */
    private fun status(name: String, modified: Long) = File(storage, "WhatsApp/Media/.Statuses/$name").apply {
        parentFile!!.mkdirs()
        writeText("content of $name")
        setLastModified(modified)
        lastsTwoMinutesFive(this)
        // The length is registered under the saved-copy path as well, because the shadow looks it
        // up by data source, and a saved copy is a different path.
        lastsTwoMinutesFive(File(savedDir, name))
    }

    /** Robolectric knows no video's length unless told. */
    private fun lastsTwoMinutesFive(video: File) = ShadowMediaMetadataRetriever.addMetadata(
        DataSource.toDataSource(app, Uri.parse(video.absolutePath)), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000")

    private fun openStatus(): MainActivity = start().also { selectTab(it, R.id.nav_save_status) }

    private fun <T : Fragment> MainActivity.page(type: Class<T>): T =
        TestApp.shown(this).childFragmentManager.fragments.filterIsInstance(type).single()

    /**
     * A RecyclerView creates no view holders until it is measured and laid out, so this gives it
     * an exact 480 by 900 box first; a position that still has no holder makes the !! throw.
     */
    private fun Fragment.cell(position: Int): View {
        val grid = requireView().findViewById<RecyclerView>(R.id.status_grid)
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 480, 900)
        return grid.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun MainActivity.openPreview(cell: View): Pair<Intent, StatusActivityPreview> {
        cell.findViewById<View>(R.id.container).performClick()
        // Robolectric only records the started intent, so the preview is built by hand from it,
        // giving the test both the extras and the live activity.
        val intent = shadowOf(this).nextStartedActivity
        return intent to Robolectric.buildActivity(StatusActivityPreview::class.java, intent).setup().get()
    }

    @Test
    fun recentGridListsNewestFirstWithVideoDuration() {
        TestApp.grantStorage()
        status("old.jpg", 1_000_000)
        val video = status("new.mp4", 2_000_000)
        status(".nomedia", 500_000)
        val recent = openStatus().page(RecentStatusFragment::class.java)
        assertTrue(analytics().contains("screen: Recent Status Screen"))
        // Three files exist, but .nomedia is not listed, so two cells remain.
        assertEquals(2, recent.requireView().findViewById<RecyclerView>(R.id.status_grid).adapter!!.itemCount)

        val first = recent.cell(0)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.play_btn).visibility)
        // The registered 125000 ms is 125 s, which is 2 min 5 s, shown as "02:05".
        assertEquals("02:05", first.findViewById<TextView>(R.id.duration).text.toString())
        assertEquals(View.GONE, recent.cell(1).findViewById<View>(R.id.play_btn).visibility)
        first.findViewById<View>(R.id.container).performClick()
        val preview = shadowOf(recent.requireActivity()).nextStartedActivity
        assertEquals(video.path, preview.getStringExtra("PathExtra"))
        // The default true makes the check fail if the extra is missing, so only an explicit false
        // passes.
        assertFalse(preview.getBooleanExtra("IsSaved", true))
    }

    @Test
    fun saveFromTheGridCopiesTheFileAndTheSavedTabListsIt() {
        TestApp.grantStorage()
        status("clip.mp4", 1_000_000)
        val main = openStatus()
        main.page(RecentStatusFragment::class.java).cell(0).findViewById<View>(R.id.save_container).performClick()

        assertEquals("content of clip.mp4", File(savedDir, "clip.mp4").readText())
        assertEquals(app.getString(R.string.save_successfully_msg), ShadowToast.getTextOfLatestToast())
        // The event text comes from the analytics stub, which logs the event name followed by each
        // parameter as key=value.
        assertTrue(analytics().contains("event: Save Status Type=video"))

        File(savedDir, ".nomedia").createNewFile()
        // The activity goes through pause and resume, and the looper idles, before the saved grid
        // is read; it must then hold the one copy but not the .nomedia file.
        TestApp.controller.pause().resume()
        TestApp.idle()
        val saved = main.page(SavedStatusFragment::class.java)
        assertEquals(1, saved.requireView().findViewById<RecyclerView>(R.id.status_grid).adapter!!.itemCount)
        // Cells in the saved tab hide the save control.
        assertEquals(View.GONE, saved.cell(0).findViewById<View>(R.id.save_container).visibility)
    }

    @Test
    fun aFailedCopyIsNotReportedAsSaved() {
        TestApp.grantStorage()
        val gone = status("gone.jpg", 1_000_000)
        val main = openStatus()
        val cell = main.page(RecentStatusFragment::class.java).cell(0)
        // The source is deleted after its cell is built, so the cell still offers it but the copy
        // has nothing to read.
        gone.delete()
        cell.findViewById<View>(R.id.save_container).performClick()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(analytics().any { it.startsWith("event: Save Status") })

        val (_, preview) = main.openPreview(cell)
        preview.findViewById<View>(R.id.save_card).performClick()
        assertNull(ShadowToast.getTextOfLatestToast())
        // After the failed save the preview also shows no toast and does not finish.
        assertFalse(preview.isFinishing)
    }

    @Test
    fun previewDeleteReturns10AndTheSavedListReloads() {
        TestApp.grantStorage()
        // The file is written straight into the saved folder, so the saved tab is its only source.
        val file = File(savedDir, "photo.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val main = openStatus()
        val saved = main.page(SavedStatusFragment::class.java)
        val (intent, preview) = main.openPreview(saved.cell(0))
        assertTrue(intent.getBooleanExtra("IsSaved", false))

        preview.findViewById<View>(R.id.delete_card).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.idle()
        assertFalse(file.exists())
        assertEquals(StatusActivityPreview.DELETE_RESULT, shadowOf(preview).resultCode)
        assertTrue(preview.isFinishing)

        // The preview's result is handed back to the main activity, as when it returns from the
        // preview, and the saved grid must then be empty.
        shadowOf(main).receiveResult(intent, StatusActivityPreview.DELETE_RESULT, null)
        assertEquals(0, saved.requireView().findViewById<RecyclerView>(R.id.status_grid).adapter!!.itemCount)
    }

    @Test
    fun previewShareSendsAContentUriOfTheProvider() {
        TestApp.grantStorage()
        status("photo.jpg", 1_000_000)
        val main = openStatus()
        val (_, preview) = main.openPreview(main.page(RecentStatusFragment::class.java).cell(0))
        assertTrue(shadowOf(preview.findViewById<View>(R.id.image_view)).onTouchListener is ImageMatrixTouchHandler)
        preview.findViewById<View>(R.id.share_card).performClick()

        val chooser = shadowOf(preview).nextStartedActivity
        // Sharing goes through a chooser, so the real send intent sits inside its EXTRA_INTENT.
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The storage root maps to "external" under the provider authority, which only works
        // because startProcess creates the manifest's providers.
        assertEquals("content://com.belleren.capp.provider/external/WhatsApp/Media/.Statuses/photo.jpg",
            sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun recentWithoutPermissionLeavesWhenRefused() {
        // Storage is not granted here, so opening statuses must ask for it first.
        val main = start()
        TestApp.showMainMenu(main)
        main.findViewById<Button>(R.id.status_btn).performClick()
        TestApp.idle()

        val ask = shadowOf(main).nextStartedActivity
        assertEquals(PermissionRequesterActivity::class.java.name, ask.component!!.className)
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.getStringExtra("permissionToRequest"))
        shadowOf(main).receiveResult(ask, PERMISSION_DENIED_RESULT, null)
        TestApp.idle()
        // After the refusal, navigation is back on the main fragment.
        assertEquals(R.id.mainFragment, nav(main).currentDestination!!.id)
    }
}
