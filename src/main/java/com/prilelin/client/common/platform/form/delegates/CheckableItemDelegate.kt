/*
 * Shows the same checkbox row as the filter variant, but each ViewHolder owns its own disposable
 * container. Because of that, several bound rows can stay subscribed to the one values relay at
 * once. Each container joins the delegate's bag when its holder is created, so disposing the
 * delegate cuts off every row it ever created. Rebinding a holder drops only that holder's earlier
 * subscriptions.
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
class CheckableItemDelegate(
    private val label: String? = null,
    private val disposeBag: CompositeDisposable = CompositeDisposable(),
) : FormFieldDelegate, Disposable by disposeBag {
    private val itemViewType = Random.nextInt()

    override val viewType: Int
        get() = itemViewType

    val values: Relay<Boolean> =
        BehaviorRelay.create<Boolean>()

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_checkable, parent, false)
            .let { ViewHolder(it).also { created -> created.bindings.addTo(disposeBag) } }

    /**
     * Subscriptions made here belong to the holder; they are dropped when the holder is rebound
     * and when the delegate itself is disposed.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as ViewHolder
        // Clearing first keeps a recycled holder from toggling twice per tap through duplicate
        // click subscriptions.
        viewHolder.bindings.clear()
        viewHolder.textLabel.text = label

        viewHolder.itemView.clicks()
            .map {
                // A tap flips the box and emits the new state into values; since every bound row
                // of this delegate observes values, the other rows show the same state.
                viewHolder.textCheckbox.isChecked = !viewHolder.textCheckbox.isChecked
                viewHolder.textCheckbox.isChecked
            }
            .subscribe(values)
            .addTo(viewHolder.bindings)

        values
            .subscribe(viewHolder.textCheckbox::setChecked)
            .addTo(viewHolder.bindings)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bindings = CompositeDisposable()
        val textLabel: TextView =
            view.findViewById(R.id.textview_checkableformitem_label)
        val textCheckbox: CheckedTextView =
            view.findViewById(R.id.checkbox_checkableformitem_value)
    }
}
