/*
 * Draws one form row that lists attachments in a nested RecyclerView and reports which attachment
 * was tapped. Callers push a list into values and listen to clicks. Each bind builds a fresh
 * HeterogeneousAdapter for the nested list, fills it from values and routes taps on its rows into
 * the clicks relay. Those subscriptions live in the holder's bindDisposables, which is cleared on
 * each bind and is held by this delegate's bag.
 */
package com.prilelin.client.common.platform.form.delegates

import android.content.getAttachmentIcon
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.domain.entities.AttachmentEntity
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlin.random.Random

class AttachmentsItemDelegate(
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate, Disposable by disposeBag {

    val values: Relay<List<AttachmentEntity>> = BehaviorRelay.create()
    val clicks: Observable<AttachmentEntity> get() = clicksSubject

    private val itemViewType: Int = Random.nextInt()
    private val clicksSubject = PublishRelay.create<AttachmentEntity>()

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_form_attachments, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        holder as ViewHolder
        // This ends the previous bind's list subscription and its nested click subscriptions
        // before new ones are made.
        holder.bindDisposables.clear()
        with(holder.listAttachments) {
            // Old decorations are removed first, so a recycled holder does not add one more
            // padding decoration on every bind.
            removeItemDecorations()
            addItemDecoration(
                CommonListPaddingDecoration(0, 4)
            )
        }
        // A new adapter replaces the previous one on each bind, so no nested state carries over
        // from an earlier bind.
        holder.listAttachments.adapter = HeterogeneousAdapter().apply {
            addDelegate(
                adapterDelegate<AttachmentItem, HeterogeneousAdapter.Item>(
                    layout = R.layout.item_send_message_attachment
                ) {
                    // This block runs once per nested holder created, and the map reads the item
                    // bound at tap time, so a recycled nested row reports its current attachment.
                    itemView.clicks()
                        .map { item.attachment }
                        .subscribe(clicksSubject)
                        .addTo(holder.bindDisposables)

                    val imageType: ImageView = findViewById(R.id.imageview_itemattachment_type)
                    val textName: TextView = findViewById(R.id.textview_itemattachment_name)
                    val progress: ProgressBar = findViewById(R.id.progressbar_itemattachment)

                    bind {
                        textName.text = item.attachment.name
                        // A missing content type is passed as an empty string when looking up the
                        // icon.
                        imageType.setImageDrawable(context.getAttachmentIcon(item.attachment.contentType ?: ""))
                        progress.isVisible = item.isLoading
                    }
                }
            )

            // BehaviorRelay replays the latest list to this new adapter. Every item is built with
            // isLoading false, so the progress bar stays hidden. The subscription lasts until the
            // row is bound again or this delegate is disposed.
            values
                .subscribe {
                    accept(it.map { attachmentEntity -> AttachmentItem(attachmentEntity, false) })
                }
                .addTo(holder.bindDisposables)
        }
    }

    override val viewType: Int get() = itemViewType

    /**
     * Pairs an attachment with a loading flag so the nested row can show progress.
     */
    class AttachmentItem(val attachment: AttachmentEntity, val isLoading: Boolean) : HeterogeneousAdapter.Item

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val listAttachments: RecyclerView = view.findViewById(R.id.recyclerview_attachmentsformitem_value)
        /**
         * Added to the delegate's bag when created, so disposing the delegate also ends this
         * holder's subscriptions.
         */
        val bindDisposables: CompositeDisposable = CompositeDisposable().also { disposeBag.add(it) }
    }
}
