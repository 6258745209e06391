/*
 * Renders a form row with an optional start icon, a label, and separate date and time values, each
 * fed from a BehaviorRelay that callers write to. Taps on the date or time text are forwarded to
 * dateClicks and timeClicks. Callers observe these to open their own pickers and then push the
 * chosen text back into dateValues or timeValues. Each holder keeps its subscriptions in its own
 * container, which joins the delegate's bag on creation. So disposing the delegate disconnects
 * every row, and a rebind replaces only that holder's subscriptions.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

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
 * Задает параметры отображения поля "Выбираемая дата/время"
 * @property label - текст на поле
 * @property startIcon - иконка в начале поля
 * @property emptyStartIcon - добавлять пустое место под иконку в начале поля (если [startIcon] равно null)
 */
class ChoosableDateTimeItemDelegate(
    private val label: String? = null,
    private val startIcon: Drawable? = null,
    private val emptyStartIcon: Boolean = false,
    private val disposeBag: CompositeDisposable = CompositeDisposable(),
) : FormFieldDelegate, Disposable by disposeBag {
    private val itemViewType = Random.nextInt()

    override val viewType: Int
        get() = itemViewType

    /**
     * Replays the last string, so a recycled or newly bound row shows the current date right away;
     * nothing is shown until a first value arrives.
     */
    val dateValues: Relay<String> =
        BehaviorRelay.create<String>()
    val timeValues: Relay<String> =
        BehaviorRelay.create<String>()
    /**
     * Shows or hides the time part; the bind steps below treat the time text and the divider
     * differently.
     */
    val timeVisibilityValues: Relay<Boolean> =
        BehaviorRelay.create<Boolean>()

    /**
     * A PublishRelay keeps no value, so clicks made while nobody observes dateClicks are lost.
     */
    private val dateClicksSubject = PublishRelay.create<Unit>()
    private val timeClicksSubject = PublishRelay.create<Unit>()
    /**
     * Exposed as a read-only Observable so outside code can listen to clicks but cannot emit them.
     */
    val dateClicks: Observable<Unit> = dateClicksSubject
    val timeClicks: Observable<Unit> = timeClicksSubject

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_choosable_date_time, parent, false)
            .let { ViewHolder(it).apply { bindings.addTo(disposeBag) } }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as ViewHolder
        viewHolder.imageStartIcon.setImageDrawable(startIcon)
        // With emptyStartIcon set, a null icon still leaves a visible blank slot, so labels line
        // up with rows that have an icon; otherwise the slot collapses.
        viewHolder.imageStartIcon.visibility =
            if (startIcon != null || emptyStartIcon) View.VISIBLE else View.GONE
        viewHolder.textLabel.text = label
        // A null or empty label hides the view, so no blank line is left above the values.
        viewHolder.textLabel.visibility =
            if (label != null && label.isNotEmpty()) View.VISIBLE else View.GONE

        // Cleared before resubscribing so a recycled holder does not stack another set of relay
        // and click subscriptions.
        viewHolder.bindings.clear()
        dateValues
            .map { it }
            .subscribe(viewHolder.textDateValue::setText)
            .addTo(viewHolder.bindings)
        viewHolder.textDateValue.clicks()
            .subscribe(dateClicksSubject)
            .addTo(viewHolder.bindings)
        timeValues
            .map { it }
            .subscribe(viewHolder.textTimeValue::setText)
            .addTo(viewHolder.bindings)
        timeVisibilityValues
            .subscribe {
                // False makes the time text INVISIBLE, which keeps its width in the layout.
                viewHolder.textTimeValue.visibility =
                    if (it) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
            }
            .addTo(viewHolder.bindings)
        viewHolder.textTimeValue.clicks()
            .subscribe(timeClicksSubject)
            .addTo(viewHolder.bindings)

        // RxBinding's visibility consumer hides with GONE by default, so unlike the time text the
        // divider gives up its space when false.
        timeVisibilityValues
            .subscribe(viewHolder.viewTimeDivider.visibility())
            .addTo(viewHolder.bindings)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bindings = CompositeDisposable()
        val imageStartIcon: ImageView =
            view.findViewById(R.id.imageview_choosabledatetimeformitem_start_icon)
        val textLabel: TextView =
            view.findViewById(R.id.textview_choosabledatetimeformitem_label)
        val textDateValue: TextView =
            view.findViewById(R.id.textview_choosabledatetimeformitem_date_value)
        val textTimeValue: TextView =
            view.findViewById(R.id.textview_choosabledatetimeformitem_time_value)
        val viewTimeDivider: View =
            view.findViewById(R.id.view_choosabledatetimeformitem_time_value_divider)
    }
}
