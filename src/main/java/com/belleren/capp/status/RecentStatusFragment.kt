/*
 * Shows the files of the status folder under external storage in a two-column grid, newest first,
 * and copies a chosen one into a fixed save folder. onViewCreated builds the grid and fills it
 * from getAllStatuses once storage permission is held. Otherwise the permission result arriving in
 * onActivityResult fills the grid or leaves the screen. Tapping an item opens
 * StatusActivityPreview for a result, and a delete result from it triggers a reload. onSaveClick
 * copies the file, asks the media scanner to index the copy, then gives feedback, shows an ad and
 * logs an analytics event.
 */
package com.belleren.capp.status

import android.Manifest
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belleren.capp.Analytics
import com.belleren.capp.BaseActivity
import com.belleren.capp.BaseFragment
import com.belleren.capp.OPEN_RATING_DIALOG
import com.belleren.capp.PERMISSION_GRANTED_RESULT
import com.belleren.capp.R
import com.belleren.capp.STATUS_DIR
import com.belleren.capp.Utils
import java.io.File
import java.io.IOException
import org.apache.commons.io.FileUtils

class RecentStatusFragment : BaseFragment(), StatusClickListener {
    /**
     * Request codes routed back through onActivityResult: 8 tags the permission flow and 7 the
     * preview screen, so the two must stay distinct.
     */
    private val permissionStorage = 8
    private val previewRequest = 7
    private var adapter: MediaAdapter? = null
    /**
     * Handed to MediaAdapter when it is created; the fragment does not touch it directly
     * afterwards.
     */
    private val mediaList = ArrayList<MediaObject>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_status_grid, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.status_grid).layoutManager =
            GridLayoutManager(context, 2)

        // The item spacing comes from photos_list_spacing; context!! relies on the fragment being
        // attached, which holds during onViewCreated.
        view.findViewById<RecyclerView>(R.id.status_grid).addItemDecoration(
            ItemDecAlbumCol(
                1,
                context!!.resources.getDimensionPixelSize(R.dimen.photos_list_spacing)
            )
        )

        adapter = MediaAdapter(
            mediaList,
            context,
            this, false
        )
        view.findViewById<RecyclerView>(R.id.status_grid).adapter = adapter

        // When checkPermission reports false the grid stays empty until onActivityResult receives
        // permissionStorage.
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionStorage))
            adapter?.addAll(getAllStatuses())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, i: Intent?) {
        if (requestCode == previewRequest) {
            // Only a delete result from the preview reloads the listing; any other result leaves
            // the grid as it was.
            if (resultCode == StatusActivityPreview.DELETE_RESULT)
                adapter?.addAll(getAllStatuses())

        } else if (requestCode == permissionStorage) {
            if (resultCode == PERMISSION_GRANTED_RESULT) {
                adapter?.addAll(getAllStatuses())
            } else{
                // Any result other than PERMISSION_GRANTED_RESULT leaves this screen, since
                // nothing can be listed without storage access.
                navController.navigateUp()
            }
        }
        super.onActivityResult(requestCode, resultCode, i)
    }

    override fun onStatusClick(path: String, isSaved: Boolean) {
        val intent = Intent(context, StatusActivityPreview::class.java)
        intent.putExtra(StatusActivityPreview.PATH_EXTRA, path)
        intent.putExtra(StatusActivityPreview.IS_SAVED_EXTRA, isSaved)
        // The preview's answer comes back to onActivityResult under previewRequest.
        startActivityForResult(intent, previewRequest)
    }

    override fun onSaveClick(path: String) {
        // The flag is stored before the copy, so it is set even when the copy fails.
        utils.saveToSharedPreferencesBoolean(OPEN_RATING_DIALOG, true)
        val file = File(path)
        // Takes the last non-empty path segment: "/x/Statuses/a.jpg" gives "a.jpg", and "/x/dir/"
        // gives "dir".
        val name = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().last()
        // The copy keeps the source name, so saving another file with the same name replaces the
        // earlier copy.
        val file2 = File(
            "/storage/emulated/0/WhatsClone Messenger/WhatsClone WhatsApp Statuses/$name"
        )

        try {
            FileUtils.copyFile(file, file2)
            try {
                // The scan broadcast lets the gallery index the copy; if it throws, an error toast
                // is shown, but the save is still reported as successful below.
                context?.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(file2)
                    )
                )
            } catch (e: IllegalArgumentException) {
                Toast.makeText(
                    context,
                    "Error saving in gallery",
                    Toast.LENGTH_LONG
                ).show()
                e.printStackTrace()
            }
        } catch (e: IOException) {
            // A failed copy is not reported as saved.
            e.printStackTrace()
            return
        }
        Utils(context).vibrate(context)
        Toast.makeText(
            context,
            getString(R.string.save_successfully_msg),
            Toast.LENGTH_LONG
        ).show()
        (activity as BaseActivity).showInterstitialAd()
        val bundle = Bundle()
        // Classed by substring, so "clip.mp4" and "a.gif" count as video and "a.jpg" as image.
        bundle.putString(
            Analytics.EVENT_PARAM_TYPE,
            if (path.contains(".mp4") || path.contains(".gif")) "video"
            else "image"
        )
        Analytics.sendEvent(context, Analytics.EVENT_SAVE_STATUS, bundle)
    }


    /**
     * Rebuilds the whole list from STATUS_DIR on each call; a missing or unreadable folder makes
     * listFiles return null, and the list comes back empty.
     */
    private fun getAllStatuses(): List<MediaObject> {
        val statusList: MutableList<MediaObject> = ArrayList()
        val outer =
            "${Environment.getExternalStorageDirectory()}$STATUS_DIR"

        val file = File(outer)
        if (file.listFiles() != null) {
            val files = file.listFiles()
            if (files.isEmpty()) return statusList
            try {
                for (file1 in sortByDate(files)) {
                    val mediaObject = MediaObject()
                    mediaObject.path = file1.path
                    mediaObject.isSelected = false
                    val path = file1.path
                    // .nomedia marker files are skipped, so they never reach the grid.
                    if (!path.contains(".nomedia")) {
                        // Durations are read only for .mp4 and .gif paths; other files keep the
                        // MediaObject default.
                        if (path.contains(".mp4") || path.contains(".gif")) {
                            val uri: Uri = Uri.parse(file1.absolutePath)
                            val retriever = MediaMetadataRetriever()
                            retriever.setDataSource(context, uri)
                            val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            retriever.release()
                            // A video with no duration metadata keeps duration 0.
                            mediaObject.duration = time?.toLong() ?: 0
                        }
                        statusList.add(mediaObject)
                    }
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        return statusList
    }

    // Newest files first
    private fun sortByDate(arrayList: Array<File>): Array<File> {
        // Sorts the given array in place and returns it; for example, times 300, 100 and 200 end
        // up in the order 300, 200, 100.
        arrayList.sortWith(Comparator { obj: File, file: File ->
            when {
                obj.lastModified() > file.lastModified() -> -1
                obj.lastModified() < file.lastModified() -> 1
                else -> 0
            }
        })
        return arrayList
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // The screen is reported only when the tab becomes visible, not when it is hidden.
        if (isVisibleToUser) {
            Log.d("Screen view", "Recent status")
            Analytics.setCurrentScreen(activity, Analytics.SCREEN_RECENT_STATUS)
        }

        super.setUserVisibleHint(isVisibleToUser)
    }

}
