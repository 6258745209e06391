/*
 * Draws one form row that shows a PrivacyType as an icon, a title and a subtitle, and reports taps
 * on it. Callers push the current type into values and listen to clicks. Each bind subscribes the
 * holder to both relays and stores these subscriptions in the holder's own CompositeDisposable,
 * which is cleared on the next bind. Every holder's bag is also added to this delegate's bag, so
 * disposing the delegate ends all holder subscriptions.
 */
package com.prilelin.client.common.platform.form

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.delegates.FormFieldDelegate
import com.prilelin.client.domain.entities.PrivacyType
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlin.random.Random

class PrivacyTypeItemDelegate(
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate, Disposable by disposeBag {

    /**
     * Holds the latest type, so a value pushed before the row is first bound is still drawn when
     * it binds.
     */
    val values: Relay<PrivacyType> = BehaviorRelay.create()
    /**
     * Typed as Observable so callers only listen, while taps are pushed into the relay behind it.
     */
    val clicks: Observable<Unit> get() = clicksSubject

    /**
     * A random type per instance keeps separate delegates apart in FormAdapter's lookup by view
     * type, unless two random values happen to collide.
     */
    private val itemViewType: Int = Random.nextInt()
    /**
     * A PublishRelay drops taps that occur while nobody is subscribed.
     */
    private val clicksSubject = PublishRelay.create<Unit>()

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_form_privacy_type, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        // The cast holds because FormAdapter hands back holders by view type, and this delegate's
        // view type is only used for holders it created.
        holder as ViewHolder
        // Clearing, unlike disposing, leaves the bag usable, and it stops the subscriptions of the
        // previous bind from stacking on a recycled holder.
        holder.bindings.clear()

        // Each tap on the whole row is forwarded as Unit into the clicks relay.
        holder.itemView.clicks()
            .subscribe(clicksSubject)
            .addTo(holder.bindings)

        // BehaviorRelay replays the latest value, so a fresh bind draws the current privacy type
        // at once. distinctUntilChanged skips redrawing when the same value repeats. Both
        // subscriptions belong to the holder until it is bound again or this delegate is disposed.
        values.distinctUntilChanged()
            .subscribe {
                // The four branches differ only in resources, with Custom purple, Private red,
                // ReadWrite green with the public strings, and ReadOnly yellow.
                when (it) {
                    PrivacyType.Custom -> {
                        holder.iconType.setImageDrawable(
                            ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_privacy_purple)
                        )
                        holder.textTitle.text = holder.itemView.context.getString(
                            R.string.contact_custom_privacy_title
                        )
                        holder.textLabel.text = holder.itemView.context.getString(
                            R.string.contact_custom_subtitle
                        )
                    }
                    PrivacyType.Private -> {
                        holder.iconType.setImageDrawable(
                            ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_privacy_red)
                        )
                        holder.textTitle.text = holder.itemView.context.getString(
                            R.string.contact_private_title
                        )
                        holder.textLabel.text = holder.itemView.context.getString(
                            R.string.contact_private_subtitle
                        )
                    }
                    PrivacyType.ReadWrite -> {
                        holder.iconType.setImageDrawable(
                            ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_privacy_green)
                        )
                        holder.textTitle.text = holder.itemView.context.getString(
                            R.string.contact_public_title
                        )
                        holder.textLabel.text = holder.itemView.context.getString(
                            R.string.contact_public_subtitle
                        )
                    }
                    PrivacyType.ReadOnly -> {
                        holder.iconType.setImageDrawable(
                            ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_privacy_yellow)
                        )
                        holder.textTitle.text = holder.itemView.context.getString(
                            R.string.contact_read_only_title
                        )
                        holder.textLabel.text = holder.itemView.context.getString(
                            R.string.contact_read_only_subtitle
                        )
                    }
                }
            }
            .addTo(holder.bindings)
    }

    override val viewType: Int get() = itemViewType

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconType: ImageView = view.findViewById(R.id.imageview_itemprivacytypeform_icon_type)
        val textTitle: TextView = view.findViewById(R.id.textview_itemprivacytypeform_title)
        val textLabel: TextView = view.findViewById(R.id.textview_itemprivacytypeform_label)
        /**
         * The holder's bag is added to the delegate's bag when the holder is created and is never
         * removed, so the delegate's bag holds one entry per holder created.
         */
        val bindings = CompositeDisposable().also { disposeBag.add(it) }
    }
}
