/*
 * Supplies a form row with a switch and an optional start icon whose on/off state lives in the
 * values relay rather than in the view. Binding wires two directions: row clicks flip the switch
 * and push the new state into values, and every state in values is written back onto the switch.
 * Each holder's subscriptions sit in its own bag, which is also added to the delegate's bag, so
 * disposing the delegate ends them all.
 */
package com.prilelin.client.common.platform.form.delegates

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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

class SettingsSwitchItemDelegate(private val label: String? = null, private val startIcon: Drawable? = null, private val disposeBag: CompositeDisposable = CompositeDisposable()) : FormFieldDelegate, Disposable by disposeBag {

    private val itemViewType = Random.nextInt()

    /**
     * A BehaviorRelay replays its latest state to each new subscriber, so a rebound row shows the
     * current value, and until a first value is pushed the switch keeps its layout default.
     */
    val values: Relay<Boolean> = BehaviorRelay.create()

    override val viewType: Int
        get() = itemViewType

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_form_settings_switch, parent, false)
        return ViewHolder(view).also { disposeBag.add(it.bindings) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        holder as ViewHolder
        // Clearing drops the previous bind's subscriptions so a recycled holder does not stack
        // duplicate listeners.
        holder.bindings.clear()
        holder.switch.text = label
        val imageStartIcon = holder.imageStartIcon
        imageStartIcon.setImageDrawable(startIcon)
        imageStartIcon.visibility = if (startIcon != null) View.VISIBLE else View.GONE
        // A click anywhere on the row toggles the switch and publishes the new state
        holder.itemView.clicks()
                .map{
                    holder.switch.isChecked = !holder.switch.isChecked
                    holder.switch.isChecked
                }
                .subscribe(values)
                .addTo(holder.bindings)
        // A click loops back here and sets the same value again, while values pushed from outside
        // also update the switch.
        values.subscribe {
                    holder.switch.isChecked = it
                }
                .addTo(holder.bindings)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageStartIcon: ImageView = view.findViewById(R.id.imageview_switchableformitem_start_icon)
        val switch: SwitchCompat = view.findViewById(R.id.switch_switchableformitem_value)
        val bindings = CompositeDisposable()
    }
}
