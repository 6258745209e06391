/*
 * Renders a form row with a label, an optional start icon, and a user name with an avatar, driven
 * by the values relay of string pairs. Each bind clears the holder's bindBag and subscribes again.
 * Each holder registers its bindBag in disposeBag when it is created, so disposing the delegate
 * ends the bindings of all rows.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.AvatarView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

import kotlin.random.Random

class UserItemDelegate(
    private val startIcon: Drawable? = null,
    private val label: String? = null,
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate, Disposable by disposeBag {
    /**
     * A random number per instance serves as its viewType.
     */
    private val itemViewType = Random.nextInt()
    /**
     * The first item of the pair is shown as the name and the second is passed to the avatar; the
     * latest pair is replayed to each bind.
     */
    val values: Relay<Pair<String, String>> = BehaviorRelay.create()

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_user, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        val itemHolder = holder as ViewHolder

        with(itemHolder.imageStartIcon) {
            setImageDrawable(startIcon)
            visibility = if (startIcon != null) View.VISIBLE else View.GONE
        }
        itemHolder.textLabel.text = label
        // Clearing before subscribing stops updates meant for the row this recycled holder showed
        // before.
        itemHolder.bindBag.clear()

        values
            .distinctUntilChanged()
            .subscribe {
                itemHolder.textName.text = it.first
            }
            .addTo(itemHolder.bindBag)

        // Both subscriptions set textName and run in subscription order for each pair, so this one
        // decides the name shown. For ("", "") the row shows the unassigned string and placeholder
        // drawable; for ("A", "") it shows "A" and passes both items to setAvatar with corner
        // radius 8.
        values
            .distinctUntilChanged()
            .subscribe {
                if (it.first.isNullOrEmpty() && it.second.isNullOrEmpty()) {
                    itemHolder.textName.text = itemHolder.itemView.context.getString(R.string.unassigned)
                    itemHolder.imageAvatar.setDrawable(
                        ContextCompat.getDrawable(
                            holder.itemView.context,
                            R.drawable.background_profile_avatar_unassigned
                        )
                    )
                } else {
                    itemHolder.textName.text = it.first
                    itemHolder.imageAvatar.setAvatar(it.second, it.first ?: "", cornerRadius = AVATAR_CORNER_RADIUS)
                }
            }
            .addTo(itemHolder.bindBag)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_itemuserform_start_icon)
        val textLabel: TextView = view.findViewById(R.id.textview_itemuserform_label)
        val textName: TextView = view.findViewById(R.id.textview_itemuserform_name)
        val imageAvatar: AvatarView = view.findViewById(R.id.imageview_itemuserform_avatar)
        /**
         * Because ViewHolder is an inner class, this can register itself in the outer delegate's
         * disposeBag.
         */
        val bindBag: CompositeDisposable = CompositeDisposable().also { disposeBag.add(it) }
    }

    override val viewType: Int
        get() = itemViewType

    private companion object {
        const val AVATAR_CORNER_RADIUS = 8
    }
}
