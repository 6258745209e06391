/*
 * Shows a labelled checkbox row in a RecyclerView form and keeps its checked state in a
 * BehaviorRelay. onCreateViewHolder inflates the row. onBindViewHolder makes a tap flip the
 * checkbox and push the new state into values, and lets values drive the checkbox back, so the
 * view and any outside writer stay in step. All bound holders share one disposable container, so
 * only the most recently bound holder stays connected.
 */
package com.prilelin.client.common.platform.form.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

import kotlin.random.Random

/**
 * Задает параметры отображения поля "Чекбокс с текстом"
 * @property label - текст на поле
 */
class CheckableFilterItemDelegate(
    private val label: String? = null,
    private val disposeBag: CompositeDisposable = CompositeDisposable(),
) : FormFieldDelegate, Disposable by disposeBag {
    /**
     * Fixed for this delegate's lifetime, so every holder it creates and binds reports the same
     * view type.
     */
    private val itemViewType = Random.nextInt()

    /**
     * Subscriptions of the currently bound holder; cleared on every bind and disposed with the delegate.
     */
    private val bindDisposables = CompositeDisposable().also { disposeBag.add(it) }

    override val viewType: Int
        get() = itemViewType

    /**
     * Starts empty; a new subscriber receives the last state, so a rebound row shows the stored
     * value at once.
     */
    val values: Relay<Boolean> =
        BehaviorRelay.create<Boolean>()

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_checkable_filter, parent, false)
            .let { ViewHolder(it) }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as ViewHolder
        viewHolder.textLabel.text = label
        // Cleared before subscribing, so a rebind does not leave an earlier holder's click and
        // value subscriptions feeding the same relay.
        bindDisposables.clear()

        viewHolder.itemView.clicks()
            .map {
                // Flips the checkbox locally and emits the new state. For example, unchecked
                // becomes true, and the relay then sets true again, which leaves the box
                // unchanged.
                viewHolder.textCheckbox.isChecked = !viewHolder.textCheckbox.isChecked
                viewHolder.textCheckbox.isChecked
            }
            .subscribe(values)
            .addTo(bindDisposables)

        values
            .subscribe(viewHolder.textCheckbox::setChecked)
            .addTo(bindDisposables)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textLabel: TextView =
            view.findViewById(R.id.textview_checkableformitem_label)
        val textCheckbox: CheckedTextView =
            view.findViewById(R.id.checkbox_checkableformitem_value)
    }
}
