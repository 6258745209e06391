/*
 * Renders a form row whose tags come from the values relay, laid out as wrapping chips in a nested
 * list, with optional start and end icons, a hint and a divider. Each bind fills a ViewHolder and
 * ties its views to the relays through subscriptions kept in that holder's bindings. Those
 * subscriptions are cleared on the next bind, and because every holder's bindings join disposeBag,
 * disposing the delegate stops them all. Pushing a list into values updates every bound holder,
 * and taps arrive through clicks.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.google.android.flexbox.FlexboxLayoutManager
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

import kotlin.random.Random

class TagsItemDelegate(
    private val startIcon: Drawable? = null,
    private val endIcon: Drawable? = null,
    private val hintText: String? = null,
    @ColorRes private val backgroundColor: Int = R.color.cpv_background_tag,
    @ColorRes private val textColor: Int = R.color.cpv_text_tag,
    private val hideDivider: Boolean = false,
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate, Disposable by disposeBag {

    /**
     * Each delegate instance draws its own value once, at construction, and reports it through
     * viewType.
     */
    private val itemViewType = Random.nextInt()

    private val clicksSubject = PublishRelay.create<Unit>()
    val clicks: Observable<Unit> = clicksSubject

    /**
     * A BehaviorRelay replays the latest list to each new subscriber, so a freshly bound holder
     * shows the current tags and hint state at once; before the first accept, the hint and tag
     * list stay as inflated.
     */
    val values: Relay<List<String>> = BehaviorRelay.create<List<String>>()

    class TagItem(val tag: String) : HeterogeneousAdapter.Item

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_tagable, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as ViewHolder

        // Disposes the subscriptions from this holder's previous bind but keeps the container
        // usable, so a recycled holder is not wired twice to the relays.
        viewHolder.bindings.clear()

        // Taps on the click area are forwarded into clicks. The subscription lives until the
        // holder is bound again or the delegate is disposed.
        viewHolder.viewClickArea.clicks().subscribe(clicksSubject).addTo(viewHolder.bindings)

        viewHolder.imageStartIcon.apply {
            setImageDrawable(startIcon)
            // GONE rather than INVISIBLE, so a missing icon takes no space in the row.
            visibility = if (startIcon != null) View.VISIBLE else View.GONE
        }

        viewHolder.imageEndIcon.apply {
            setImageDrawable(endIcon)
            visibility = if (endIcon != null) View.VISIBLE else View.GONE
        }

        viewHolder.textHint.apply {
            text = hintText.orEmpty()
            // The hint is shown only while there are no tags
            values.map { it.isEmpty() }
                .distinctUntilChanged()
                .subscribe(visibility())
                .addTo(viewHolder.bindings)
        }

        viewHolder.listTags.apply {
            removeItemDecorations()
            addItemDecoration(PaddingItemDecoration(rightPadding = 8, bottomPadding = 10))
            itemAnimator = null
            layoutManager = FlexboxLayoutManager(context)

            // A new adapter and tag delegate are built on every bind, each capturing this
            // delegate's colors.
            adapter = HeterogeneousAdapter().apply {

                addDelegate(
                    adapterDelegate<TagItem, HeterogeneousAdapter.Item>(R.layout.item_contact_tag) {
                        val textViewTag = findViewById<TextView>(R.id.textview_itemcontanttag_tag_name)
                        bind {
                            textViewTag.text = item.tag
                            textViewTag.setBackgroundColor(ContextCompat.getColor(context, backgroundColor))
                            textViewTag.setTextColor(ContextCompat.getColor(context, textColor))
                        }
                    }
                )

                // Each emission replaces the nested list's items with one TagItem per string; for
                // example, ["work", "family"] gives two chips, and an empty list clears them while
                // the hint appears.
                values.subscribe { values -> setItems(values.map { TagItem(it) }) }.addTo(viewHolder.bindings)

            }
        }

        viewHolder.viewTagDivider.visibility = if (!hideDivider) View.VISIBLE else View.GONE
    }

    override val viewType: Int get() = itemViewType

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_tagabletformitem_start_icon)
        val imageEndIcon: ImageView = view.findViewById(R.id.imageview_tagabletformitem_end_icon)
        val textHint: TextView = view.findViewById(R.id.textview_tagabletformitem_hint)
        val listTags: RecyclerView = view.findViewById(R.id.recyclerview_tagabletformitem_value)
        val viewTagDivider: View = view.findViewById(R.id.view_tagabletformitem_value_divider)
        val viewClickArea: View = view.findViewById(R.id.view_tagabletformitem_click_area)
        /**
         * Joining disposeBag means disposing the delegate also disposes every holder's bindings; a
         * holder created after that disposal gets bindings that are disposed at once, as
         * CompositeDisposable does on add.
         */
        val bindings: CompositeDisposable = CompositeDisposable().also { disposeBag.add(it) }
    }
}
