/*
 * Shows a form row with a labelled switch whose state lives in the values relay. Taps on the row
 * flip the switch and emit the new state into values, and values sets the switch in turn, so a
 * value pushed from outside also shows up.
 */
package com.prilelin.client.common.platform.form.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlin.random.Random

class SwtichableItemDelegate(
		private val label: String? = null,
		private val disposeBag: CompositeDisposable = CompositeDisposable()
	) : FormFieldDelegate, Disposable {

	/**
	 * Drawn once per delegate instance, giving each form field built from this class its own view
	 * type.
	 */
	private val itemViewType: Int = Random.nextInt()
	/**
	 * As a BehaviorRelay it replays the latest state to each holder bound after it was set.
	 */
	val values: Relay<Boolean> = BehaviorRelay.create()

	override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
		val rootView = LayoutInflater.from(parent.context).inflate(R.layout.item_form_switchable, parent, false)
		return ViewHolder(rootView)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
		holder as ViewHolder
		// Ends the subscriptions of an earlier bind so a recycled holder does not answer one tap
		// twice.
		holder.bindings.clear()

		holder.switch.text = label

		holder.itemView.clicks()
				.map {
					// Flips the switch and then emits the new value, so checked turns into false.
					holder.switch.isChecked = !holder.switch.isChecked
					holder.switch.isChecked
				}
				.subscribe(values)
				.addTo(holder.bindings)

		values
				.subscribe { isChecked ->
					holder.switch.isChecked = isChecked
				}.addTo(holder.bindings)
	}

	override val viewType: Int get() = itemViewType

	override fun dispose() = disposeBag.dispose()

	override fun isDisposed() = disposeBag.isDisposed

	inner class ViewHolder(rootView: View): RecyclerView.ViewHolder(rootView) {

		val switch: SwitchCompat= rootView.findViewById(R.id.switch_switchableformitem_value)

		/**
		 * Also added to disposeBag, so disposing the delegate ends the subscriptions of every
		 * holder it created.
		 */
		val bindings = CompositeDisposable().also { disposeBag.add(it) }
	}
}
