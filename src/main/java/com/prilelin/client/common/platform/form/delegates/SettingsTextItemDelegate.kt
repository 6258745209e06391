/*
 * Supplies a form row with a label, a string value and optional start and end icons, laid out
 * vertically or horizontally. The value lives in the values relay, and each bind subscribes the
 * holder's text view to it. Row clicks are forwarded to clicks for callers to observe. Holder
 * subscriptions are kept in a bag per holder that is also added to the delegate's bag, so
 * disposing the delegate ends them.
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
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlin.random.Random

class SettingsTextItemDelegate(
        private val label: String? = null, private val startIcon: Drawable? = null, private val endIcon: Drawable? = null,
        private val emptyStartIcon: Boolean = false, private val verticalOrientation: Boolean = true, private val valueTextColor: Int = R.color.cpv_text_label,
        private val disposeBag: CompositeDisposable = CompositeDisposable()): FormFieldDelegate, Disposable by disposeBag {

    private val itemViewType = Random.nextInt()

    val values: Relay<String> = BehaviorRelay.create()
    /**
     * A PublishRelay passes clicks only to current subscribers and keeps none for later ones.
     */
    private val clicksSubject: PublishRelay<Unit> = PublishRelay.create()
    val clicks: Observable<Unit>
        get() = clicksSubject

    override val viewType: Int
        get() = itemViewType

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // Both layouts must contain all four view ids, because the ViewHolder looks them up
        // whatever the orientation.
        val view = LayoutInflater.from(parent.context).inflate(if (verticalOrientation) R.layout.item_form_settings_text else R.layout.item_from_settings_text_horizontal, parent, false)
        return ViewHolder(view).also { it.valueDisposables.addTo(disposeBag) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        holder as ViewHolder
        // Clearing first stops a recycled holder from keeping the previous bind's click and value
        // subscriptions.
        holder.valueDisposables.clear()
        holder.itemView.clicks()
                .subscribe(clicksSubject)
                .addTo(holder.valueDisposables)
        val imageStartIcon = holder.imageStartIcon
        imageStartIcon.setImageDrawable(startIcon)
        // An empty start icon still takes its place so rows stay aligned
        imageStartIcon.visibility = if (startIcon != null || emptyStartIcon) View.VISIBLE else View.GONE
        val imageEndIcon = holder.imageEndIcon
        imageEndIcon.setImageDrawable(endIcon)
        imageEndIcon.visibility = if (endIcon != null) View.VISIBLE else View.GONE
        holder.textLabel.text = label
        val textValue = holder.textValue
        // valueTextColor is a color resource id, not a color value, so it is resolved here through
        // the view's context.
        textValue.setTextColor(ContextCompat.getColor(textValue.context, valueTextColor))
        // The value view is hidden while the value is empty
        values.map{ it.isNotEmpty() }
                .distinctUntilChanged()
                .subscribe(textValue.visibility())
                .addTo(holder.valueDisposables)
        // Because values is a BehaviorRelay, both subscriptions get the latest value on bind. For
        // example, pushing "" then "abc" then "def" updates the text three times, but the
        // visibility chain above passes only false then true, since distinctUntilChanged drops the
        // repeated true.
        values.map { it }
                .subscribe{
                    textValue.text = it
                }
                .addTo(holder.valueDisposables)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_settingstextformitem_start_icon)
        val imageEndIcon: ImageView = view.findViewById(R.id.imageview_settingstextformitem_end_icon)
        val textLabel: TextView = view.findViewById(R.id.textview_settingstextformitem_label)
        val textValue: TextView = view.findViewById(R.id.textview_settingstextformitem_value)
        val valueDisposables = CompositeDisposable()
    }
}
