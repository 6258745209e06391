/*
 * Supplies a form row showing a fixed label. onCreateViewHolder inflates the label layout and
 * caches its text view in the holder, and onBindViewHolder writes the label into that view. The
 * view type is a random number drawn for each instance, not shared by the class.
 */
package com.prilelin.client.common.platform.form.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlin.random.Random

class SettingsLabelItemDelegate(private val label: String? = null, private val disposeBag: CompositeDisposable = CompositeDisposable()) : FormFieldDelegate, Disposable by disposeBag {

    private val itemViewType = Random.nextInt()

    override val viewType: Int
        get() = itemViewType

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_form_settings_label, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        // The cast throws if it is handed a holder made by another delegate, so the adapter must
        // pair each holder with the delegate whose viewType created it.
        holder as ViewHolder
        holder.textLabel.text = label
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textLabel: TextView = view.findViewById(R.id.textview_settingslabelformitem_label)
    }
}
