/*
 * Shows one string from the `values` relay in a settings row and forwards taps on the row to
 * `clicks`. onCreateViewHolder inflates the row and registers the holder's `bindBag` with
 * `disposeBag`. onBindViewHolder empties that bag before subscribing the click forwarding and the
 * text again. Because `values` is a BehaviorRelay, a newly bound row shows the latest string
 * immediately.
 */
package com.prilelin.client.common.platform.form.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.common.R
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlin.random.Random

class SettingsAppVersionItemDelegate(
    private val disposeBag: CompositeDisposable = CompositeDisposable()
) : FormFieldDelegate,
    Disposable by disposeBag {
    /**
     * Drawn once per instance, so viewType stays the same for this delegate's whole life.
     */
    private val itemViewType: Int = Random.nextInt()

    override val viewType: Int
        get() = itemViewType

    /**
     * Replays the last string to each new subscription, so rebinding never leaves the text blank
     * once a value has been pushed.
     */
    val values: Relay<String> = BehaviorRelay.create()

    private val clicksSubject: PublishRelay<Unit> = PublishRelay.create()
    val clicks: Observable<Unit>
        get() = clicksSubject

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_form_settings_app_version, parent, false)
        // Registering the holder's bag here means disposing the delegate also disposes every
        // subscription made in onBindViewHolder.
        return ViewHolder(v).also { it.bindBag.addTo(disposeBag) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as ViewHolder

        // Row clicks are forwarded to clicks. This and the text subscription stay in the holder's
        // bindBag until the row is rebound or the delegate is disposed.
        viewHolder.bindBag.clear()
        viewHolder.itemView.clicks()
            .subscribe(clicksSubject)
            .addTo(viewHolder.bindBag)

        with(viewHolder.textValue) {
            values
                .map { it }
                .subscribe { text = it }
                .addTo(viewHolder.bindBag)
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textValue: TextView = view.findViewById(R.id.textview_settingsappversionformitem_value)
        /**
         * Cleared, not disposed, on each bind, so the bag keeps accepting new subscriptions.
         */
        val bindBag: CompositeDisposable = CompositeDisposable()
    }
}
