/*
 * Renders one text row of a form in a RecyclerView, with optional start and end icons, and
 * connects it to reactive streams both ways. Callers push text and drawables into the public
 * relays and listen to the click observables, and onBindViewHolder wires both to the holder's
 * views. Each binding lives in the holder's own composite. That composite is cleared on every bind
 * and added to disposeBag, so disposing the delegate tears down the bindings of every row it has
 * bound.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.drawable.Drawable
import android.util.TypedValue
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
import com.prilelin.client.common.platform.showmoreless.ShowMoreLess

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

import kotlin.random.Random

class TextItemDelegate(
    private val valueTextSize: Int = 16,
    private val valueTextColor: Int = R.color.cpv_text_name,
    private val startIcon: Drawable? = null,
    private val endIcon: Drawable? = null,
    private val emptyStartIcon: Boolean = false,
    private val handleLinks: Boolean = false,
    private val hasShowMoreLessAction: Boolean = false,
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate, Disposable by disposeBag {

    /**
     * Each delegate instance draws its own random number and reports it as viewType, so the
     * adapter can send rows of this instance back to it.
     */
    private val itemViewType = Random.nextInt()

    /**
     * Publish relays pass clicks only to current subscribers, and the public Observable-typed
     * fields below expose them without the ability to emit.
     */
    private val startIconClicksSubject = PublishRelay.create<Unit>()
    private val endIconClicksSubject = PublishRelay.create<Unit>()
    private val valueClicksSubject = PublishRelay.create<String>()

    /**
     * Behavior relays keep the latest value and replay it to each new bind subscription, so a row
     * bound late or recycled still shows the current text and icons.
     */
    val values: Relay<CharSequence> = BehaviorRelay.create()
    val startDrawables: Relay<Drawable> = BehaviorRelay.create()
    val endDrawables: Relay<Drawable> = BehaviorRelay.create()
    val startIconClicks: Observable<Unit> = startIconClicksSubject
    val endIconClicks: Observable<Unit> = endIconClicksSubject
    val valueClicks: Observable<String> = valueClicksSubject

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_text, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        val itemHolder = holder as ViewHolder
        // Clearing drops the subscriptions left from the row this holder showed before; without
        // it, a recycled holder would keep receiving updates meant for that row.
        itemHolder.bindDisposables.clear()
        disposeBag.add(itemHolder.bindDisposables)

        with(itemHolder.imageStartIcon) {
            setImageDrawable(startIcon)
            // With emptyStartIcon set, the start icon stays visible even with no drawable and
            // keeps its space; it is gone only when both are absent.
            visibility = if (startIcon == null && !emptyStartIcon) View.GONE else View.VISIBLE
            clicks()
                .subscribe(startIconClicksSubject)
                .addTo(itemHolder.bindDisposables)

            // Later start drawables only swap the image and leave visibility as set above.
            startDrawables.distinctUntilChanged().subscribe(::setImageDrawable).addTo(itemHolder.bindDisposables)
        }

        with(itemHolder.imageEndIcon) {
            setImageDrawable(endIcon)
            visibility = if (endIcon != null) View.VISIBLE else View.GONE
            clicks()
                .subscribe(endIconClicksSubject)
                .addTo(itemHolder.bindDisposables)

            // Unlike the start icon, any emitted end drawable also makes the icon visible, even
            // when the delegate was built without endIcon.
            endDrawables.distinctUntilChanged().subscribe {
                setImageDrawable(it)
                visibility = View.VISIBLE
            }.addTo(itemHolder.bindDisposables)
        }

        with(itemHolder.textValue) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize.toFloat())
            setTextColor(ContextCompat.getColor(context, valueTextColor))

            // The emitted string is read from the view at click time.
            clicks()
                .map { text.toString() }
                .subscribe(valueClicksSubject)
                .addTo(itemHolder.bindDisposables)
        }

        values
            .distinctUntilChanged()
            .subscribe {
                itemHolder.textValue.text = it
                // The show more/less collapse, cut at 5 lines, is applied only to non-empty text
                // when hasShowMoreLessAction is set; handleLinks takes effect only through this
                // builder.
                if (hasShowMoreLessAction) {
                    if (it.isNotEmpty()) {
                        ShowMoreLess.Builder(itemHolder.itemView.context)
                            .textLengthAndLengthType(5, ShowMoreLess.TYPE_LINE)
                            .showMoreLabel(itemHolder.itemView.context.getString(R.string.show_more))
                            .showLessLabel(itemHolder.itemView.context.getString(R.string.show_less))
                            .showMoreLabelColor(
                                ContextCompat.getColor(
                                    itemHolder.itemView.context,
                                    R.color.cpv_text_action
                                )
                            )
                            .showLessLabelColor(
                                ContextCompat.getColor(
                                    itemHolder.itemView.context,
                                    R.color.cpv_text_action
                                )
                            )
                            .labelBold(true)
                            .enableLinkify(handleLinks)
                            .build()
                            .addShowMoreLess(
                                itemHolder.textValue,
                                itemHolder.textValue.text,
                                false
                            )
                    }
                }
            }
            .addTo(itemHolder.bindDisposables)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_textformitem_start_icon)
        val imageEndIcon: ImageView = view.findViewById(R.id.imageview_textformitem_end_icon)
        val textValue: TextView = view.findViewById(R.id.edittext_textformitem_value)
        val bindDisposables = CompositeDisposable()
    }

    override val viewType: Int
        get() = itemViewType
}
