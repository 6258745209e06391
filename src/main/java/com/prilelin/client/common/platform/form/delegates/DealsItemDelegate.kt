/*
 * Shows a form row with optional start and end icons, a hint, a wrapping list of deal tags and a
 * divider. Callers push deal pairs into values and listen to clicks or clicksNew. Each bind
 * subscribes the hint's visibility and a fresh tag adapter to values. Tag taps are forwarded into
 * the relay that matches the tag's entity type. Each holder's subscriptions live in its own
 * bindings, which is nested in disposeBag.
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
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlin.random.Random

/**
 * Every bind puts its subscriptions in the holder's bindings, which the next bind of that holder
 * clears; they all end when this delegate is disposed through the Disposable delegation.
 */
class DealsItemDelegate(private val startIcon: Drawable? = null,
                        private val endIcon: Drawable? = null,
                        private val hintText: String? = null,
                        @param:ColorRes private val backgroundColor: Int = R.color.cpv_background_tag,
                        @param:ColorRes private val textColor: Int = R.color.cpv_text_tag,
                        private val hideDivider: Boolean = false,
                        private val disposeBag : CompositeDisposable = CompositeDisposable()) : FormFieldDelegate, Disposable by disposeBag {

    /**
     * Drawn once per instance, so viewType returns the same value for the whole life of this
     * delegate.
     */
    private val itemViewType = Random.nextInt()

    /**
     * The relays receive tag taps and are exposed only as Observables through clicks and
     * clicksNew.
     */
    private val clicksSubject = PublishRelay.create<DealEntity>()
    private val clicksNewSubject = PublishRelay.create<NewDealEntity>()

    /**
     * A BehaviorRelay keeps the latest list, so a holder bound later gets the current deals at
     * once. In each pair the DealEntity wins, and the NewDealEntity is used only when the deal is
     * null.
     */
    val values: Relay<List<Pair<DealEntity?, NewDealEntity?>>> = BehaviorRelay.create()

    val clicks: Observable<DealEntity>
        get() = clicksSubject

    val clicksNew: Observable<NewDealEntity>
        get() = clicksNewSubject

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val contentView = LayoutInflater.from(parent.context).inflate(R.layout.item_form_deals, parent, false)

        return ViewHolder(contentView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as ViewHolder).apply {
            // clear() disposes the previous bind's subscriptions but leaves bindings usable, so a
            // recycled holder stops feeding an old tag adapter.
            bindings.clear()
            imageStartIcon.also {view ->
                view.setImageDrawable(startIcon)
                // GONE rather than INVISIBLE, so a missing icon takes no space in the row.
                view.visibility = if (startIcon == null) View.GONE else View.VISIBLE
            }
            imageEndIcon.also {
                it.setImageDrawable(endIcon)
                it.visibility = if (endIcon == null) View.GONE else View.VISIBLE
            }
            textHint.also {view ->
                view.text = hintText ?: ""
                // The hint shows only while the list is empty: an empty list maps to true, which
                // makes it VISIBLE, and false hides it with GONE. distinctUntilChanged skips
                // repeated equal states.
                values.map { it.isEmpty() }
                        .distinctUntilChanged()
                        .subscribe(view.visibility())
                        .addTo(bindings)
            }

            listTags.also {view ->
                view.removeItemDecorations()
                view.addItemDecoration(PaddingItemDecoration(
                        topPadding = 8,
                        bottomPadding = 10))
                view.itemAnimator = null
                view.layoutManager = FlexboxLayoutManager(view.context)

                // A new adapter is built on every bind; its click subscriptions also go into the
                // outer holder's bindings, so the next outer bind clears them too.
                val tagsAdapter = HeterogeneousAdapter()
                tagsAdapter.addDelegate(adapterDelegate<DealItem, HeterogeneousAdapter.Item>(R.layout.item_contact_tag) {
                    // Subscribed once per tag view. item is read at tap time, so the tap reports
                    // the deal currently bound to that recycled view.
                    itemView.clicks()
                            .map {
                                item.deal
                            }
                            .subscribe(clicksSubject)
                            .addTo(bindings)

                    val textView = findViewById<TextView>(R.id.textview_itemcontanttag_tag_name)

                    bind {
                        textView.text = item.deal.name
                        textView.setBackgroundColor(ContextCompat.getColor(context, backgroundColor))
                        textView.setTextColor(ContextCompat.getColor(context, textColor))
                    }
                })
                tagsAdapter.addDelegate(adapterDelegate<NewDealItem, HeterogeneousAdapter.Item>(R.layout.item_contact_tag) {
                    itemView.clicks()
                            .map {
                                item.deal
                            }
                            .subscribe(clicksNewSubject)
                            .addTo(bindings)

                    val textView = findViewById<TextView>(R.id.textview_itemcontanttag_tag_name)

                    bind {
                        // NewDealEntity tags are labelled with subject, while DealEntity tags use
                        // name.
                        textView.text = item.deal.subject
                        textView.setBackgroundColor(ContextCompat.getColor(context, backgroundColor))
                        textView.setTextColor(ContextCompat.getColor(context, textColor))
                    }
                })
                // Each emission replaces every tag. For example, [(A, null), (null, B), (null,
                // null)] becomes DealItem(A) and NewDealItem(B), and mapNotNull drops the empty
                // pair. A pair holding both values yields only DealItem.
                values.subscribe { newDeals ->
                    tagsAdapter.setItems(newDeals
                            .mapNotNull { dealPair ->
                                val (deal, newDeal) = dealPair
                                deal?.let { DealItem(it) }
                                        ?: newDeal?.let { NewDealItem(it) }
                            })
                }.addTo(bindings)
                // The BehaviorRelay replays its value as soon as it is subscribed, so the items
                // are already set when the adapter is attached.
                view.adapter = tagsAdapter
            }

            viewDivider.visibility = if (hideDivider) View.GONE else View.VISIBLE

        }
    }

    override val viewType: Int
        get() = itemViewType

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_itemfromdeals_start_icon)
        val imageEndIcon: ImageView = view.findViewById(R.id.imageview_itemfromdeals_end_icon)
        val textHint: TextView = view.findViewById(R.id.textview_itemfromdeals_hint)
        val listTags: RecyclerView = view.findViewById(R.id.recyclerview_itemfromdeals_value)
        val viewDivider: View = view.findViewById(R.id.view_itemfromdeals_value_divider)
        /**
         * Adding bindings to disposeBag means that disposing the delegate also ends every holder's
         * subscriptions.
         */
        val bindings = CompositeDisposable().also { disposeBag.add(it) }
    }

    /**
     * Wrapping the entity lets each adapter delegate claim its own item class.
     */
    class DealItem(val deal: DealEntity) : HeterogeneousAdapter.Item

    class NewDealItem(val deal: NewDealEntity) : HeterogeneousAdapter.Item

}
