/*
 * Shows a form row whose hint text and horizontal strip of overlapping avatars both follow the
 * `values` relay, and forwards taps on the row to `clicks`. onCreateViewHolder inflates the row
 * and builds a ViewHolder whose `bindings` bag joins `disposeBag`. onBindViewHolder empties that
 * bag, then subscribes click forwarding, the hint text and a nested avatar list to `values`.
 * Because `values` is a BehaviorRelay, a freshly bound row shows the latest list at once.
 * Disposing the delegate disposes `disposeBag` and, with it, every holder's subscriptions.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.AvatarView
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlin.random.Random

class OverlapsItemDelegate(
    private val startIcon: Drawable? = null,
    private val endIcon: Drawable? = null,
    private val hintText: String? = null,
    private val label: String? = null,
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate, Disposable by disposeBag {

    /**
     * Each instance draws its own number once at construction, and viewType returns that same
     * number for the instance's life.
     */
    private val itemViewType: Int = Random.nextInt()

    override val viewType: Int
        get() = itemViewType

    /**
     * Each pair becomes one avatar: `first` is the name and `second` the nullable avatar URL. A
     * new subscriber gets the last list pushed.
     */
    val values: Relay<List<Pair<String, String?>>> = BehaviorRelay.create()

    /**
     * Exposed only as an Observable through `clicks`, so callers can listen but cannot push into
     * it.
     */
    private val clicksSubject: PublishRelay<Unit> = PublishRelay.create()
    val clicks: Observable<Unit>
        get() = clicksSubject

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_overlapable_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as ViewHolder

        // Subscriptions made on bind are held in the holder's bindings until the holder is bound
        // again or this delegate is disposed.
        viewHolder.bindings.clear()
        viewHolder.itemView.clicks()
            .subscribe(clicksSubject)
            .addTo(viewHolder.bindings)

        with(viewHolder.imageStartIcon) {
            setImageDrawable(startIcon)
            visibility = if (startIcon != null) View.VISIBLE else View.GONE
        }

        with(viewHolder.imageEndIcon) {
            setImageDrawable(endIcon)
            visibility = if (endIcon != null) View.VISIBLE else View.GONE
        }

        with(viewHolder.textHint) {
            values
                .map {
                    // An empty list shows `hintText` and a non-empty one shows `label`, with ""
                    // when the chosen one is null. For example, an empty list shows the hint,
                    // while listOf("Ann" to null) shows the label.
                    when {
                        it.isEmpty() -> hintText ?: ""
                        else -> label ?: ""
                    }
                }
                .subscribe { text = it }
                .addTo(viewHolder.bindings)
        }

        with(viewHolder.listContacts) {
            // With reverseLayout on a horizontal list, item 0 sits at the end side and later items
            // stack toward the start.
            layoutManager = LinearLayoutManager(context).apply {
                reverseLayout = true
                stackFromEnd = true
                orientation = LinearLayoutManager.HORIZONTAL
            }

            // With no animator, replacing the whole item list swaps the avatars without change
            // animations.
            itemAnimator = null

            // This block runs again each time a recycled holder is rebound. Clearing the
            // decorations first keeps the overlaps from adding up.
            removeItemDecorations()
            addItemDecoration(
                OverlapItemDecoration(
                    AVATAR_HORIZONTAL_OVERLAP
                )
            )


            // A fresh adapter is built on every bind, with one delegate that draws each
            // OverlayItem through item_contact_avatar.
            val rvAdapter = HeterogeneousAdapter()

            rvAdapter.addDelegate(
                adapterDelegate<OverlayItem, HeterogeneousAdapter.Item>(R.layout.item_contact_avatar) {
                    val view =
                        findViewById<AvatarView>(R.id.imageview_itemrelatedcontact_avatar)
                    bind {
                        view.setAvatar(
                            item.avatarUrl,
                            item.name,
                            textSize = AVATAR_TEXT_SIZE,
                            cornerRadius = AVATAR_CORNER_RADIUS
                        )
                    }
                }
            )

            // Every emission replaces the adapter's items as a whole rather than diffing them.
            values
                .subscribe { rvAdapter.items = it.map { item -> OverlayItem(item.first, item.second) } }
                .addTo(viewHolder.bindings)

            adapter = rvAdapter
        }
    }


    /**
     * Shifts avatars sideways so they overlap.
     */
    class OverlapItemDecoration(val horizontalOverlap: Int = 0) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // A negative offset pulls every item but the first under its neighbour
            if (parent.getChildAdapterPosition(view) != 0) {
                // With the default AVATAR_HORIZONTAL_OVERLAP of 8, this sets outRect.right to
                // -view.dip(8). Item 0 keeps a zero offset.
                outRect.right = -view.dip(horizontalOverlap)
            }
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_ovarlapableformitem_start_icon)
        val imageEndIcon: ImageView = view.findViewById(R.id.imageview_ovarlapableformitem_end_icon)
        val textHint: TextView = view.findViewById(R.id.textview_ovarlapableformitem_hint)
        val listContacts: RecyclerView = view.findViewById(R.id.recyclerview_ovarlapableformitem_value)
        /**
         * Adding the bag to `disposeBag` lets disposing the delegate end every holder's
         * subscriptions. clear() on bind drops only the old ones and leaves the bag usable.
         */
        val bindings = CompositeDisposable().also { disposeBag.add(it) }
    }

    private companion object {

        /**
         * Passed to setAvatar for each avatar, while the overlap value goes to
         * OverlapItemDecoration.
         */
        const val AVATAR_TEXT_SIZE = 13
        const val AVATAR_CORNER_RADIUS = 6
        const val AVATAR_HORIZONTAL_OVERLAP = 8
    }

    class OverlayItem(val name: String, val avatarUrl: String?) : HeterogeneousAdapter.Item
}
