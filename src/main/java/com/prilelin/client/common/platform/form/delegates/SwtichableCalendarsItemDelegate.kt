/*
 * Shows a form row with a labelled switch and a nested list of calendars, each with a colour dot
 * and a checkbox. Taps on the row flip the switch and push the new state into values, and values
 * in turn sets the switch, so state set from outside shows up too. Each emission of calendarValues
 * rebuilds the nested list. Taps on a calendar row go out through calendarClicks, and every
 * subscription a bind makes is kept in that holder's bindings.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.entities.CalendarEntity
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlin.random.Random

class SwtichableCalendarsItemDelegate(
		private val label: String? = null,
		private val disposeBag: CompositeDisposable = CompositeDisposable(),
	) : FormFieldDelegate, Disposable {

	/**
	 * Drawn once per delegate instance, so each form field built from this class reports its own
	 * view type to the adapter.
	 */
	private val itemViewType: Int = Random.nextInt()
	/**
	 * As a BehaviorRelay it replays the latest switch state to each newly bound holder, and both
	 * taps and outside callers write into it.
	 */
	val values: Relay<Boolean> = BehaviorRelay.create()
	/**
	 * Each pair is a calendar and whether it is selected, and every emission replaces the whole
	 * nested list.
	 */
	val calendarValues: Relay<List<Pair<CalendarEntity,Boolean>>> = BehaviorRelay.create()
	private val calendarClicksSubject = PublishRelay.create<Pair<CalendarEntity,Boolean>>()

	/**
	 * Emits the tapped calendar with its selection state as shown at tap time; nothing here flips
	 * it, so the checkbox only changes once an updated list reaches calendarValues.
	 */
	val calendarClicks: Observable<Pair<CalendarEntity,Boolean>>
		get() = this.calendarClicksSubject

	override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
		val rootView = LayoutInflater.from(parent.context).inflate(R.layout.item_form_switchable_calendars, parent, false)
		return ViewHolder(rootView)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
		holder as ViewHolder
		// Drops the subscriptions of an earlier bind so a recycled holder does not follow or drive
		// the relays twice.
		holder.bindings.clear()

		holder.switch.text = label

		holder.itemView.clicks()
				.map {
					// Flips the switch first and then emits the result, so a tap on an unchecked
					// switch sends true.
					holder.switch.isChecked = !holder.switch.isChecked
					holder.switch.isChecked
				}
				.subscribe(values)
				.addTo(holder.bindings)

		values
			.subscribe { isChecked ->
				holder.switch.isChecked = isChecked
			}
			.addTo(holder.bindings)

		holder.calendars.apply {
			removeItemDecorations()
			itemAnimator = null
			val adapter = HeterogeneousAdapter()
			adapter.addDelegate(
				adapterDelegate<CalendarItem, HeterogeneousAdapter.Item>(R.layout.item_choose_calendar) {
					val calendarImageView = findViewById<ImageView>(R.id.imageview_itemchoosecalendar_calendar)
					val calendarNameTextView = findViewById<TextView>(R.id.textview_itemchoosecalendar_name)
					val checkboxImageView = findViewById<ImageView>(R.id.imageview_itemchoosecalendar_checkbox)
					// Fetched once per nested row view and tinted again on every bind; mutate
					// keeps the colour filter from reaching other drawables loaded from the same
					// resource.
					val circle = ContextCompat.getDrawable(this.context, R.drawable.background_calendar_circle)
					this.itemView.clicks().map { this.item.calendar to this.item.isSelected }.subscribe(calendarClicksSubject).addTo(holder.bindings)
					this.bind {
						if (circle != null) {
							// The colour is expected without a leading hash, so "3366FF" is parsed
							// as "#3366FF"; an empty colour clears any tint left from a calendar
							// bound to this row before.
							if (this.item.calendar.color.isNotEmpty())
								circle.mutate().setColorFilter(
									Color.parseColor(
										"#" + this.item.calendar.color
									), PorterDuff.Mode.SRC_IN
								)
							else
								circle.clearColorFilter()
						}
						calendarImageView.setImageDrawable(circle)
						calendarNameTextView.text = this.item.calendar.name
						checkboxImageView.setImageDrawable(
							ContextCompat.getDrawable(
								this.context, if (this.item.isSelected)
									R.drawable.ic_checkbox_checked
								else
									R.drawable.ic_checkbox_unchecked
							)
						)
					}
				}
			)
			// Maps each list to CalendarItem rows for the adapter; the subscription lives in
			// holder.bindings, so the next bind ends it.
			calendarValues
				.subscribe { calendars ->
					adapter.accept(calendars.map { CalendarItem(it.first, it.second) })
				}
				.addTo(holder.bindings)
			this.adapter = adapter
		}
	}

	override val viewType: Int get() = itemViewType

	override fun dispose() = disposeBag.dispose()

	override fun isDisposed() = disposeBag.isDisposed

	inner class ViewHolder(rootView: View): RecyclerView.ViewHolder(rootView) {

		val switch: SwitchCompat = rootView.findViewById(R.id.switch_switchablecalendarsformitem_value)
		val calendars: RecyclerView = rootView.findViewById(R.id.recyclerview_switchablecalendarsformitem_calendars)
		/**
		 * Added to disposeBag so that dispose ends the subscriptions of every holder, while clear
		 * on a rebind empties only this holder's set.
		 */
		val bindings = CompositeDisposable().also { disposeBag.add(it) }
	}

	class CalendarItem(val calendar: CalendarEntity, val isSelected: Boolean): HeterogeneousAdapter.Item
}
