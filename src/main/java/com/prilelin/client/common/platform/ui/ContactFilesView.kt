/*
 * Shows a contact's files as a vertical list of rows that can be clicked. The constructor inflates
 * a layout that holds a RecyclerView. `setFiles` then sets up that RecyclerView: a linear layout
 * manager, one divider decoration and a new `HeterogeneousAdapter`. The adapter has a single
 * delegate that fills each row with the file's name, type icon, date, owner name and owner avatar.
 * Each file is wrapped as a `FileItem` before the adapter is attached, so every call replaces the
 * previous list and its click listener.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.content.getAttachmentIcon
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.domain.datetime.formatDateTime
import com.prilelin.client.domain.entities.FileMetadataEntity

class ContactFilesView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // The inflated layout must contain `recyclerview_container`, because `setFiles` looks it
        // up by that id.
        FrameLayout.inflate(context, R.layout.customview_recycler_container, this)
    }

    class FileItem(val file: FileMetadataEntity) : HeterogeneousAdapter.Item

    fun setFiles(files: List<FileMetadataEntity>, fileClickListener: (FileMetadataEntity) -> Unit) {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview_container)

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        // Clearing existing decorations first means calling `setFiles` again replaces the divider
        // instead of stacking another one.
        recyclerView.removeItemDecorations()
        recyclerView.addItemDecoration(LineDividerItemDecoration(20, 4, 16, 20, 16, 20))

        val adapter = HeterogeneousAdapter()

        // The block's outer part runs once per created view holder, so the four view lookups
        // happen once per row view rather than on every bind.
        adapter += adapterDelegate<FileItem, HeterogeneousAdapter.Item>(R.layout.item_contact_file) {
            val textDate = findViewById<TextView>(R.id.textview_itemcontactfile_date)
            val textName = findViewById<TextView>(R.id.textview_itemcontactfile_name)
            val imageOwnerAvatar = findViewById<AvatarView>(R.id.imageview_itemcontactfile_owner_avatar)
            val textOwnerName = findViewById<TextView>(R.id.textview_itemcontactfile_owner_name)

            // The listener reads `item` only when a click happens, so it passes the file currently
            // bound to this recycled row view, not the file it was first created for.
            itemView.setOnClickListener { fileClickListener(item.file) }

            bind {
                textName.text = item.file.getName()
                textName.setCompoundDrawablesRelativeWithIntrinsicBounds(context.getAttachmentIcon(item.file.mimeType),
                    null, null, null)
                // When `formatDateTime` returns null, the date field shows an empty string.
                textDate.text = formatDateTime(item.file.getDate()) ?: ""

                textOwnerName.text = item.file.getUserName()
                imageOwnerAvatar.setAvatar(item.file.getUserAvatarUrl(), item.file.getUserName(), 12, AVATAR_CORNER_RADIUS)
            }
        }

        // The order of `files` is kept, and an empty list gives an empty adapter.
        adapter.items = files.map(::FileItem)

        recyclerView.adapter = adapter
    }

    private companion object {
        private const val AVATAR_CORNER_RADIUS = 6
    }
}
