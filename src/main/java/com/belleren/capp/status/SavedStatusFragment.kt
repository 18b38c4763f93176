/*
 * Lists the files of the fixed save folder under external storage in a two-column grid, newest
 * first, and lets any of them be previewed or saved again. The grid is filled in onViewCreated and
 * again on every onResume, so files saved while the user was away appear on return. On first
 * display both loads run, because onResume follows onViewCreated. Unlike the recent list, the
 * storage permission check sits inside getAllStatuses, which returns an empty list when access is
 * missing. Results from the preview and from the permission flow arrive through onActivityResult
 * and either trigger a reload or leave the screen.
 */
package com.belleren.capp.status

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belleren.capp.Analytics
import com.belleren.capp.BaseActivity
import com.belleren.capp.BaseFragment
import com.belleren.capp.OPEN_RATING_DIALOG
import com.belleren.capp.PERMISSION_GRANTED_RESULT
import com.belleren.capp.R
import com.belleren.capp.Utils
import java.io.File
import java.io.IOException
import org.apache.commons.io.FileUtils

/**
 * Lists the files already copied into the save folder, newest first. Saving one again would copy
 * it onto itself, which fails.
 */
class SavedStatusFragment : BaseFragment(), StatusClickListener {

    /**
     * Handed to MediaAdapter when it is created; the fragment does not touch it directly
     * afterwards.
     */
    private val mediaList = ArrayList<MediaObject>()
    /**
     * These request codes match the ones onActivityResult checks below: 8 for the permission flow
     * and 7 for the preview screen.
     */
    private val permissionStorage = 8
    private val previewRequest = 7
    private var adapter: MediaAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_status_grid, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.status_grid).layoutManager =
            GridLayoutManager(context, 2)

        view.findViewById<RecyclerView>(R.id.status_grid).addItemDecoration(
            ItemDecAlbumCol(
                1,
                context!!.resources.getDimensionPixelSize(R.dimen.photos_list_spacing)
            )
        )

        // The last argument is true here and false in the recent list.
        adapter = MediaAdapter(
            mediaList,
            context,
            this, true
        )
        view.findViewById<RecyclerView>(R.id.status_grid).adapter = adapter

        adapter?.addAll(getAllStatuses())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, i: Intent?) {
        if (requestCode == previewRequest) {
            // A delete result reloads the listing; any other preview result leaves it unchanged.
            if (resultCode == StatusActivityPreview.DELETE_RESULT)
                adapter?.addAll(getAllStatuses())

        } else if (requestCode == permissionStorage) {
            if (resultCode == PERMISSION_GRANTED_RESULT) {
                adapter?.addAll(getAllStatuses())
            } else{
                // Any result other than PERMISSION_GRANTED_RESULT navigates away, since the folder
                // cannot be read.
                navController.navigateUp()
            }
        }
        super.onActivityResult(requestCode, resultCode, i)
    }

    override fun onStatusClick(path: String, isSaved: Boolean) {
        val intent = Intent(context, StatusActivityPreview::class.java)
        intent.putExtra(StatusActivityPreview.PATH_EXTRA, path)
        intent.putExtra(StatusActivityPreview.IS_SAVED_EXTRA, isSaved)
        startActivityForResult(intent, previewRequest)
    }

    override fun onSaveClick(path: String) {
        // The rating flag is stored before the copy, so even a failed save sets it.
        Utils(context).saveToSharedPreferencesBoolean(OPEN_RATING_DIALOG, true)
        // Last non-empty path segment: "/x/Saved/b.mp4" gives "b.mp4".
        val name = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().last()
        val file = File(path)
        // This is the same folder getAllStatuses lists, so for files shown here the source and
        // target are the same path.
        val file2 = File(
            "/storage/emulated/0/WhatsClone Messenger/WhatsClone WhatsApp Statuses/$name"
        )
        try {
            FileUtils.copyFile(file, file2)
            try {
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
            // A failed copy, such as onto the file itself, is not reported as saved.
            e.printStackTrace()
            return
        }
        // Unlike the recent list, no analytics event is sent here.
        Utils(context).vibrate(context)
        Toast.makeText(context, getString(R.string.save_successfully_msg), Toast.LENGTH_LONG)
            .show()
        (activity as BaseActivity).showInterstitialAd()
    }

    /**
     * Reloads each time the fragment resumes, for example after returning from the preview, in
     * addition to the reloads in onActivityResult.
     */
    override fun onResume() {
        super.onResume()
        adapter?.addAll(getAllStatuses())
    }

    private fun getAllStatuses(): List<MediaObject> {
        val statusList = ArrayList<MediaObject>()
        // Without the permission, the empty list is returned and the grid shows nothing.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val outer =
                "${Environment.getExternalStorageDirectory()}/WhatsClone Messenger/WhatsClone WhatsApp Statuses/"
            val file = File(outer)
            // A missing folder means nothing has been saved yet, so the list comes back empty.
            if (!file.exists()) return statusList
            try {
                // The listing is copied into a new ArrayList and sorted; if listFiles returns
                // null, toList throws inside the try, the catch handles it and the list comes back
                // empty.
                for (file1 in sortByDate(ArrayList(file.listFiles().toList()))) {
                    val mediaObject = MediaObject()
                    mediaObject.path = file1.path
                    mediaObject.isSelected = false
                    val path = file1.path
                    // .nomedia entries are left out entirely, as in the recent list.
                    if (!path.contains(".nomedia")) {
                        // Durations are read only for .mp4 and .gif paths; other files keep the
                        // MediaObject default.
                        if (path.contains(".mp4") || path.contains(".gif")) {
                            val uri: Uri = Uri.parse(file1.absolutePath)
                            val retriever = MediaMetadataRetriever()
                            retriever.setDataSource(context, uri)
                            val time =
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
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
    private fun sortByDate(arrayList: ArrayList<File>): ArrayList<File> {
        // Sorts the list in place and returns it; for example, times 50, 90 and 70 end up in the
        // order 90, 70, 50.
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
        // The screen is reported only when the tab becomes visible.
        if (isVisibleToUser) {
            Log.d("Screen view", "Saved status")
            Analytics.setCurrentScreen(activity, Analytics.SCREEN_SAVED_STATUS)
        }

        super.setUserVisibleHint(isVisibleToUser)
    }
}
