/*
 * Renders a spinner-like form row in a RecyclerView and keeps it in sync with state that callers
 * push into the delegate's behavior relays: value, error, error flag, start icon and value
 * drawable. Each bind first clears the holder's old subscriptions, then subscribes the row's views
 * to those relays again. Because behavior relays replay their latest value, a freshly bound or
 * recycled row shows the current state at once. Row clicks go into a publish relay that is exposed
 * as clicks. Every holder's bindings live in the delegate's dispose bag, so disposing the delegate
 * ends the subscriptions of all holders.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.backgroundDrawable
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

/**
 *  Display emulated spinner field with error text
 *  Represent choosing single item of several options
 */
class ChoosableItemDelegate(
    private val label: String? = null,
    private val startIcon: Drawable? = null,
    private val endIcon: Drawable? = null,
    // Whether to reserve empty space for start icon view even if it's not set
    private val emptyStartIcon: Boolean = false,
    private val hintText: String? = null,
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate, Disposable by disposeBag {

    // Each instance has its own item view type that allows using
    // several instances of this delegate simultaneously
    private val itemViewType = Random.nextInt()

    /**
     *  Current selected option value
     */
    val values: Relay<String> = BehaviorRelay.create()
    /**
     *  Current error text
     */
    val errors: Relay<String> = BehaviorRelay.create()
    /**
     *  Start icon drawable
     */
    val drawables: Relay<Drawable> = BehaviorRelay.create()
    /**
     *  Value drawable resource ID
     */
    val valuesDrawables: Relay<Int> = BehaviorRelay.create()
    /**
     *  Error text existence
     */
    val hasErrors: Relay<Boolean> = BehaviorRelay.create()
    /**
     *  Whole field clicks
     */
    val clicks: Observable<Unit>
        get() = clicksSubject

    /**
     * A publish relay does not replay, so a click emitted while nothing observes clicks is lost.
     */
    private val clicksSubject: PublishRelay<Unit> = PublishRelay.create()

    override val viewType: Int
        get() = itemViewType

    /**
     * Inflating with attachToRoot false leaves it to the RecyclerView to attach the row.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_form_choosable, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as ViewHolder

        val itemView = viewHolder.itemView
        // A recycled holder still has the subscriptions from its last bind. Clearing them stops
        // old streams from writing into the same views and stops each click from being forwarded
        // once per bind.
        viewHolder.bindings.clear()

        // The relay serves as the observer here, so every click on the row becomes one Unit on
        // clicks.
        itemView.clicks()
            .subscribe(clicksSubject).addTo(viewHolder.bindings)

        val imageStartIcon = viewHolder.imageStartIcon
        imageStartIcon.setImageDrawable(startIcon)
        // With emptyStartIcon the view stays visible with no drawable, which keeps its space.
        // Later emissions from drawables only swap the image and never change this visibility.
        imageStartIcon.visibility = if (startIcon != null || emptyStartIcon) View.VISIBLE else View.GONE
        drawables
            .distinctUntilChanged()
            .subscribe { drawable ->
                imageStartIcon.setImageDrawable(drawable)
            }.addTo(viewHolder.bindings)

        val imageEndIcon = viewHolder.imageEndIcon
        imageEndIcon.setImageDrawable(endIcon)
        imageEndIcon.visibility = if (endIcon != null) View.VISIBLE else View.GONE

        val textLabel = viewHolder.textLabel
        textLabel.text = this.label
        // The label shows only when a value exists and the label text is set. For example, value
        // "" hides it, and value "A" with label "City" shows it.
        values.map { value ->
            value.isNotEmpty()
                    && !label.isNullOrEmpty()
        }.distinctUntilChanged()
            .subscribe(textLabel.visibility())
            .addTo(viewHolder.bindings)

        val textHint = viewHolder.textHint
        textHint.text = hintText
        // This is the inverse of the label rule: the hint is visible only while the value is
        // empty.
        values.map { value ->
            value.isEmpty()
        }.distinctUntilChanged()
            .subscribe(textHint.visibility())
            .addTo(viewHolder.bindings)

        val textValue = viewHolder.textValue
        values.map { value -> value }
            .subscribe { value ->
                textValue.text = value
            }.addTo(viewHolder.bindings)

        // A resource ID of 0 means no drawable. The start compound drawable is then cleared rather
        // than looked up.
        valuesDrawables
            .distinctUntilChanged()
            .subscribe { drawableRes ->
                val drawable = if (drawableRes != 0) {
                    ContextCompat.getDrawable(textValue.context, drawableRes)
                } else {
                    null
                }
                textValue.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
            }.addTo(viewHolder.bindings)

        val viewValueDivider = viewHolder.viewValueDivider
        // The divider turns red while hasErrors is true and gray otherwise, so it tracks the flag
        // and not the error text.
        hasErrors.map { hasErrors ->
            ContextCompat.getDrawable(
                viewValueDivider.context,
                if (hasErrors) R.drawable.underline_red else R.drawable.underline_gray
            )
        }.subscribe { background ->
            viewValueDivider.backgroundDrawable = background
        }.addTo(viewHolder.bindings)

        val textValueError = viewHolder.textValueError
        // The error view's visibility follows hasErrors only. The text set from errors stays
        // hidden until the flag is true.
        hasErrors.subscribe(textValueError.visibility())
            .addTo(viewHolder.bindings)
        errors.subscribe { error ->
            textValueError.text = error
        }.addTo(viewHolder.bindings)
    }

    /**
     * The holder is inner so that its init block can reach the delegate's disposeBag.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_choosableformitem_start_icon)
        val imageEndIcon: ImageView = view.findViewById(R.id.imageview_choosableformitem_end_icon)
        val textLabel: TextView = view.findViewById(R.id.textview_choosableformitem_label)
        val textHint: TextView = view.findViewById(R.id.textview_choosableformitem_hint)
        val textValue: TextView = view.findViewById(R.id.textview_choosableformitem_value)
        val viewValueDivider: View = view.findViewById(R.id.view_choosableformitem_value_divider)
        val textValueError: TextView = view.findViewById(R.id.textview_choosableformitem_error)
        val bindings: CompositeDisposable = CompositeDisposable()

        init {
            // The holder adds its composite to the bag once, when it is created. Later calls to
            // clear() on rebind empty that composite but keep it registered, so disposing the
            // delegate still reaches it.
            disposeBag.add(bindings)
        }
    }
}
