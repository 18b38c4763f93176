/*
 * Binds a list of MediaObject items into grid cells. Each cell shows a Glide-loaded thumbnail,
 * plus a play badge and duration for paths ending in .mp4 or .avi. A save button appears unless
 * isSaved is true. Clicks go to the StatusClickListener: the save button passes the path, and the
 * cell passes the path and isSaved. addAll swaps in a new list and rebinds every cell. Each cell
 * is sized to one third of the RecyclerView's measured height.
 */
package com.belleren.capp.status

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.belleren.capp.R

import java.util.Locale
import java.util.concurrent.TimeUnit

class MediaAdapter(private var mediaList : List<MediaObject>, private val context: Context?, private val clickListener: StatusClickListener, private var isSaved : Boolean) : RecyclerView.Adapter<MediaAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.media_item_view, parent, false)
        // The cast assumes a GridLayoutManager parent; any other layout manager makes it throw
        // ClassCastException.
        val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
        // For example, a 1500 px tall list gives 500 px cells, so about three rows show at once.
        layoutParams.height = (parent.measuredHeight / 3)
        view.layoutParams = layoutParams
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val media = mediaList[position]
        val path = media.path
        // Compares the lowercased path, so "CLIP.MP4" also gets the play badge. A null path throws
        // NullPointerException.
        if (path?.lowercase(Locale.ROOT)?.endsWith(".mp4") ?: throw NullPointerException()) {
            holder.play_btn.visibility = View.VISIBLE
            holder.duration.visibility = View.VISIBLE
            holder.duration.text = getReadableDuration(media.duration)
        } else if (path.lowercase(Locale.ROOT).endsWith(".avi")) {
            holder.play_btn.visibility = View.VISIBLE
            holder.duration.visibility = View.VISIBLE
            holder.duration.text = getReadableDuration(media.duration)
        } else {
            holder.play_btn.visibility = View.GONE
            // INVISIBLE keeps the duration's layout space, while the play button's space is
            // removed with GONE.
            holder.duration.visibility = View.INVISIBLE
        }
        Glide.with(context).load(path).into(holder.image)
        // In the saved list the save button is hidden and no save listener is set on that holder.
        if (isSaved) holder.save_container.visibility = View.GONE else {
            holder.save_container.visibility = View.VISIBLE
            holder.save_container.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    clickListener.onSaveClick(media.path  ?: throw NullPointerException()
                    )
                }

            })
        }
        holder.container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // isSaved is passed along so the listener can tell which list the cell came from.
                clickListener.onStatusClick(media.path  ?: throw NullPointerException(), isSaved)
            }

        })
    }

    override fun getItemCount(): Int {
        return mediaList.size
    }

    /**
     * The views are looked up once per holder and reused on every bind.
     */
    inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView = itemView.findViewById(R.id.image)
        var play_btn: ImageView = itemView.findViewById(R.id.play_btn)
        var container: ConstraintLayout = itemView.findViewById(R.id.container)
        var save_container: RelativeLayout = itemView.findViewById(R.id.save_container)
        var duration: TextView = itemView.findViewById(R.id.duration)
    }

    /**
     * Formats minutes and leftover seconds. For example, 125000 ms gives 2 minutes and 125 − 120 =
     * 5 s, so "02:05". Minutes are not capped at 59, so 3725000 ms gives "62:05".
     */
    private fun getReadableDuration(duration: Long): String {
        return String.format(
            Locale.ENGLISH, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
            TimeUnit.MILLISECONDS.toSeconds(duration) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        )
    }

    /**
     * Keeps the given list reference rather than a copy, then notifyDataSetChanged rebinds every
     * visible cell.
     */
    fun addAll(allStatuses: List<MediaObject>) {
        mediaList = allStatuses
        notifyDataSetChanged()
    }
}
