/*
 * Supplies a form row that shows a fixed title. The holder caches the title text view from the
 * title layout, and each bind writes the title into it, leaving it blank when title is null. Each
 * instance draws its own random view type.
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

class SettingsTitleItemDelegate(private val title: String? = null, private val disposeBag: CompositeDisposable = CompositeDisposable()) : FormFieldDelegate, Disposable by disposeBag {

    private val itemViewType = Random.nextInt()

    override val viewType: Int
        get() = itemViewType

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_form_settings_title, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        // The cast throws if the holder came from another delegate, so the adapter must route
        // holders by viewType.
        holder as ViewHolder
        holder.textTitle.text = title
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textTitle: TextView = view.findViewById(R.id.textview_settingslabelformitem_title)
    }
}
