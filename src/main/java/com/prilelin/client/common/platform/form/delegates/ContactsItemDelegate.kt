/*
 * Shows a form field holding a list of contacts in a nested RecyclerView, with an optional start
 * icon and an optional show more/less toggle. Callers push lists into values. On each bind, a
 * fresh HeterogeneousAdapter subscribes to values, wraps each entry as a ContactItem row and,
 * while collapsed, trims the list to the first three. Row taps are forwarded to clicks. Each
 * holder's subscriptions sit in its bindDisposables, which is cleared on every bind and is also
 * held by disposeBag, so disposing the delegate ends all of them.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.visibility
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
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.AvatarView
import com.prilelin.client.domain.entities.ShortContactEntity
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlin.random.Random

class ContactsItemDelegate(
    private val startIcon: Drawable? = null,
    private val hasShowMoreLessAction: Boolean = false,
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate, Disposable {

    /**
     * Held by the delegate, not by each holder, so a toggle in one bound view also changes what
     * any later bind shows.
     */
    private var allContactsVisible: Boolean = false
    /**
     * Drawn once per instance and returned as viewType.
     */
    private val itemViewType: Int = Random.nextInt()
    /**
     * Latest list from values, already wrapped as rows, so the toggle listener can re-slice it
     * without a new emission.
     */
    private var allContacts: List<ContactItem> = emptyList()

    /**
     * BehaviorRelay replays the latest list, so a holder bound after an emission still gets it as
     * soon as it subscribes.
     */
    val values: Relay<List<ShortContactEntity>> = BehaviorRelay.create()
    private val clicksSubject: PublishRelay<ShortContactEntity> = PublishRelay.create()

    val clicks: Observable<ShortContactEntity> get() = clicksSubject

    override val viewType: Int get() = itemViewType

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_form_contacts, parent, false)
        // The holder's bag joins disposeBag once, when the holder is created, so dispose() also
        // ends that holder's bindings.
        return ViewHolder(view).also { disposeBag.add(it.bindDisposables) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        holder as ViewHolder
        // Drops subscriptions from the previous bind; without this a recycled holder would keep
        // feeding an old adapter and emit each click more than once.
        holder.bindDisposables.clear()

        holder.imageStartIcon.also {
            it.setImageDrawable(startIcon)
            it.visibility = if (startIcon != null) View.VISIBLE else View.GONE
        }

        holder.listContacts.also {
            it.layoutManager = LinearLayoutManager(it.context)
            // Clears decorations added by earlier binds, so padding does not stack up on a reused
            // holder.
            it.removeItemDecorations()
            it.addItemDecoration(
                CommonListPaddingDecoration(
                    horizontal = 0,
                    vertical = AVATAR_CORNER_RADIUS
                )
            )
            it.itemAnimator = null

            val adapter = HeterogeneousAdapter()
            adapter.addDelegate(
                adapterDelegate<ContactItem, HeterogeneousAdapter.Item>(R.layout.item_activity_contact) {
                    // Added to the outer holder's bag, so this row's click stream lasts until that
                    // holder rebinds or the delegate is disposed.
                    itemView.clicks()
                        .map { item.contact }
                        .subscribe(clicksSubject)
                        .addTo(holder.bindDisposables)

                    val avatar = itemView.findViewById<AvatarView>(R.id.imageview_itemactivitycontact_avatar)
                    val name = itemView.findViewById<TextView>(R.id.textview_itemactivitycontact_name)

                    bind {
                        avatar.setAvatar(item.contact.avatarUrl, item.contact.fullName, cornerRadius = AVATAR_CORNER_RADIUS)
                        name.text = item.contact.fullName
                    }
                }
            )
            values.subscribe { items ->
                allContacts = items.map { ContactItem(it) }
                // Example: five contacts, toggle enabled and collapsed, shows the first three and
                // makes the toggle visible because 5 > 3. With hasShowMoreLessAction false, all
                // five show and the toggle stays hidden.
                val itemsToShow = if (hasShowMoreLessAction && !allContactsVisible) allContacts.take(MIN_VISIBLE_ITEM_COUNT)
                else allContacts
                adapter.setItems(itemsToShow)
                holder.textShowMoreLess.visibility(hasShowMoreLessAction && allContacts.size > MIN_VISIBLE_ITEM_COUNT)
            }.addTo(holder.bindDisposables)
            it.adapter = adapter
        }

        holder.textShowMoreLess.also {
            // If values already holds a list, the subscription above has run synchronously by now,
            // so allContacts is current here.
            it.visibility(hasShowMoreLessAction && allContacts.size > MIN_VISIBLE_ITEM_COUNT)
            it.setOnClickListener { _ ->
                allContactsVisible = !allContactsVisible
                it.text =
                    it.context.getString(if (allContactsVisible) R.string.show_less else R.string.show_more)

                val adapter = holder.listContacts.adapter as HeterogeneousAdapter
                adapter.setItems(
                    if (allContactsVisible) allContacts
                    else allContacts.take(MIN_VISIBLE_ITEM_COUNT)
                )
            }
        }
    }

    /**
     * Disposing the composite disposes every holder bag it holds, and anything added to it later
     * is disposed at once.
     */
    override fun dispose() {
        disposeBag.dispose()
    }

    override fun isDisposed(): Boolean {
        return disposeBag.isDisposed
    }

    /**
     * Wraps a contact so it can be used as a HeterogeneousAdapter item.
     */
    class ContactItem(val contact: ShortContactEntity) : HeterogeneousAdapter.Item

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_contactsformitem_start_icon)
        val listContacts: RecyclerView = view.findViewById(R.id.recyclerview_contactsformitem_value)
        val textShowMoreLess: TextView = view.findViewById(R.id.textview_contactsformitem_showmoreless)
        val bindDisposables: CompositeDisposable = CompositeDisposable()
    }

    private companion object {
        /**
         * Used both as the avatar corner radius and as the vertical spacing between rows.
         */
        const val AVATAR_CORNER_RADIUS = 8

        const val MIN_VISIBLE_ITEM_COUNT = 3
    }
}
