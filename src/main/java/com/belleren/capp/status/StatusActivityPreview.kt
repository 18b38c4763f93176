/*
 * Shows one status file full screen, as a zoomable image or a playing video, with save, delete,
 * share and post-to-WhatsApp actions on it. The caller passes the file path and a saved flag
 * through the intent extras named in the companion object, and the flag picks whether the save
 * card or the delete card is shown. Save copies the file into the saved folder and finishes.
 * Delete asks for confirmation, then finishes with DELETE_RESULT. Share and post hand a
 * FileProvider URI to other apps. Save, share and post set the rating-dialog preference flag and
 * try to show an ad, and save, share and delete log an analytics event typed video or image.
 */
package com.belleren.capp.status

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import com.bumptech.glide.Glide
import com.belleren.capp.APP_SAVED_DIR
import com.belleren.capp.Analytics
import com.belleren.capp.OPEN_RATING_DIALOG
import com.belleren.capp.R
import com.belleren.capp.UNITY_INTERSTITIAL_ID
import com.belleren.capp.UNITY_REWARDED_ID
import com.belleren.capp.Utils
import com.unity3d.ads.UnityAds
import java.io.File
import java.io.IOException
import org.apache.commons.io.FileUtils

class StatusActivityPreview : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.setCurrentScreen(this, Analytics.SCREEN_STATUS_PREVIEW)
        setContentView(R.layout.activity_status_preview)
        // supportActionBar!! throws if the theme provides no action bar; the up arrow enabled here
        // is handled in onSupportNavigateUp.
        val actionBar = supportActionBar!!
        actionBar.title = getString(R.string.status)
        actionBar.setDisplayHomeAsUpEnabled(true)

        // The path extra is required, and a missing one throws here; the saved flag defaults to
        // false, so a caller that omits it gets the save card.
        val path: String = intent.getStringExtra(PATH_EXTRA)!!
        val isSaved = intent.getBooleanExtra(IS_SAVED_EXTRA, false)

        // INVISIBLE rather than GONE keeps the hidden card's space, so the remaining cards do not
        // shift position.
        if(isSaved) {
            findViewById<CardView>(R.id.delete_card).visibility = View.VISIBLE
            findViewById<CardView>(R.id.save_card).visibility = View.INVISIBLE
        }
        else {
            findViewById<CardView>(R.id.delete_card).visibility = View.INVISIBLE
            findViewById<CardView>(R.id.save_card).visibility = View.VISIBLE
        }

        // Any path that Utils does not treat as an image is handled as a video; there is no third
        // case.
        if (Utils(this).isImageFile(path)) {
            Glide.with(this).load(path).into(findViewById<ImageView>(R.id.image_view))
            findViewById<ImageView>(R.id.image_view).visibility = View.VISIBLE
            findViewById<VideoView>(R.id.video_view).visibility = View.GONE
            findViewById<ImageView>(R.id.image_view).setOnTouchListener(ImageMatrixTouchHandler(this))
        } else {
            findViewById<ImageView>(R.id.image_view).visibility = View.GONE
            findViewById<VideoView>(R.id.video_view).visibility = View.VISIBLE

            val mediaController = MediaController(this) //initialize mediacontroller
            mediaController.setMediaPlayer(findViewById<VideoView>(R.id.video_view)) //let the controller drive the video view
            findViewById<VideoView>(R.id.video_view).setMediaController(mediaController) //attach our controller to the video view
            // The raw path is parsed as a URI, so a plain file path with no scheme goes straight
            // to the video view.
            findViewById<VideoView>(R.id.video_view).setVideoURI(Uri.parse(path))
            findViewById<VideoView>(R.id.video_view).start() //start playing video
        }

        findViewById<CardView>(R.id.save_card).setOnClickListener {
            saveStatus(path)
        }

        findViewById<CardView>(R.id.delete_card).setOnClickListener {
            deleteStatus(path)
        }

        findViewById<CardView>(R.id.share_card).setOnClickListener {
            shareStatus(path)
        }

        findViewById<CardView>(R.id.make_status_card).setOnClickListener {
            makeStatus(path)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun saveStatus(sourcePath: String) {
        Utils(this).saveToSharedPreferencesBoolean(OPEN_RATING_DIALOG, true)
        // Splitting on "/" and dropping trailing empties leaves the last segment as the file name:
        // "/a/Statuses/x.jpg" gives ["", "a", "Statuses", "x.jpg"], so filename is "x.jpg"; a path
        // ending in a slash yields the parent folder's name instead.
        val splited = sourcePath.split("/".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val filename = splited[splited.size - 1]

        val source = File(sourcePath)
        // The destination is built by plain string concatenation, so APP_SAVED_DIR needs
        // separators on both sides for the copy to land inside that folder.
        val dest = File(Environment.getExternalStorageDirectory().absolutePath+APP_SAVED_DIR+filename)
        try {
            FileUtils.copyFile(source, dest)
            try {
                // The media scanner broadcast makes the copy visible to gallery apps; a failure
                // here only shows a toast, and the save still counts as successful below.
                sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(dest)
                    )
                )
            } catch (e: IllegalArgumentException) {
                Toast.makeText(this, "Error saving in gallery", Toast.LENGTH_LONG)
                    .show()
                e.printStackTrace()
            }

        } catch (e: IOException) {
            // A failed copy is not reported as saved, and the screen stays open.
            e.printStackTrace()
            return
        }

        // Only a copy that succeeded gets the vibration, toast, ad and event.
        Utils(this).vibrate(this)
        Toast.makeText(this, getString(R.string.save_successfully_msg), Toast.LENGTH_LONG)
            .show()

        showInterstitialAd()

        // finish() only schedules the close, so the analytics event below is still sent.
        finish()

        val bundle = Bundle()
        // Any path containing ".mp4" or ".gif" is logged as video, so "a.gif" counts as video and
        // "a.jpg" as image.
        bundle.putString(Analytics.EVENT_PARAM_TYPE, if (sourcePath.contains(".mp4") || sourcePath.contains(".gif")) "video" else "image")
        Analytics.sendEvent(this, Analytics.EVENT_SAVE_STATUS, bundle)
    }

    /**
     * Nothing is deleted until the user confirms; if every attempt fails, the dialog just closes
     * with no message and the screen stays open.
     */
    private fun deleteStatus(path: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.delete_video_message))
        builder.setPositiveButton(getString(R.string.delete_action)) { d, _ ->
            val file = File(path)
            // Up to three attempts run in turn, each only while the file still exists: the path as
            // given, then its canonical form, then a file of the same name in the app's private
            // files directory via Context.deleteFile; deleted holds the result of the last attempt
            // made.
            var deleted = file.delete()
            if (file.exists()) {
                try {
                    deleted = file.canonicalFile.delete()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                if (file.exists()) {
                    deleted = deleteFile(file.name)
                }
            }
            if (deleted) {
                val bundle = Bundle()
                bundle.putString(Analytics.EVENT_PARAM_TYPE, if (path.contains(".mp4") || path.contains(".gif")) "video" else "image")
                Analytics.sendEvent(this, Analytics.EVENT_DELETE_STATUS, bundle)
                Toast.makeText(applicationContext, getString(R.string.delete_successfully), Toast.LENGTH_SHORT)
                    .show()
                // The caller can check for DELETE_RESULT to learn that the shown file was removed.
                setResult(DELETE_RESULT)
                finish()
            }

            d.dismiss()
        }
        builder.setNegativeButton(getString(R.string.cancel_action)) { d, _ -> d.dismiss() }
        builder.show()
    }

    private fun shareStatus(path: String) {
        Utils(this).saveToSharedPreferencesBoolean(OPEN_RATING_DIALOG, true)
        // The authority must match a FileProvider declared for this app, and the file must lie
        // under one of its configured paths, otherwise getUriForFile throws.
        val fileUri =
            FileProvider.getUriForFile(
                this,
                "com.belleren.capp.provider", File(path)
            )

        //Create a new Intent
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "*/*"
        // The grant flags let the receiving app open the content URI without holding storage
        // permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        // Add the URI to the Intent
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)

        //Start the Activity and share the file!
        startActivity(Intent.createChooser(intent, "Share..."))

        val bundle = Bundle()
        bundle.putString(Analytics.EVENT_PARAM_TYPE, if (path.contains(".mp4") || path.contains(".gif")) "video" else "image")
        Analytics.sendEvent(this, Analytics.EVENT_SHARE_STATUS, bundle)

        showInterstitialAd()
    }

    private fun makeStatus(path: String) {
        Utils(this).saveToSharedPreferencesBoolean(OPEN_RATING_DIALOG, true)
        val fileUri =
            FileProvider.getUriForFile(
                this,
                "com.belleren.capp.provider", File(path)
            )

        //Create a new Intent
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "*/*"
        // Restricting the package sends the file straight to WhatsApp and skips the chooser that
        // shareStatus uses.
        intent.setPackage("com.whatsapp")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        // Add the URI to the Intent
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)

        //Start the Activity and share the file!
        startActivity(intent)
        showInterstitialAd()
    }

    /**
     * The rewarded placement is tried first, and the interstitial only if the rewarded one is not
     * ready; when neither is ready, only a debug line is logged.
     */
    private fun showInterstitialAd() {
        if(UnityAds.isReady(UNITY_REWARDED_ID)) {
            UnityAds.show(this, UNITY_REWARDED_ID)
        }
        else if(UnityAds.isReady(UNITY_INTERSTITIAL_ID)) {
            UnityAds.show(this, UNITY_INTERSTITIAL_ID)
        }
        else Log.d("FacebookAd", "showInterstitialAd but not loaded")
    }

    /**
     * Holds the extra keys a caller uses to start this screen and the result code set after a
     * successful delete.
     */
    companion object {
        const val PATH_EXTRA = "PathExtra"
        const val IS_SAVED_EXTRA = "IsSaved"
        const val DELETE_RESULT = 10
    }

}
