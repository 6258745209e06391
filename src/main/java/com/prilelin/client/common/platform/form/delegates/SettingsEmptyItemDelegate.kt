/*
 * Supplies a form row that inflates a fixed empty layout and binds no data, so it only takes up
 * space in the list. Its view type is drawn at random for each instance, and disposing the
 * delegate disposes the bag it was given.
 */
package com.prilelin.client.common.platform.form.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlin.random.Random

class SettingsEmptyItemDelegate(private val disposeBag: CompositeDisposable = CompositeDisposable()) : FormFieldDelegate, Disposable by disposeBag {

    private val itemViewType = Random.nextInt()

    override val viewType: Int
        get() = itemViewType

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_form_settings_empty, parent, false)
        return ViewHolder(view)
    }

    /**
     * Nothing to bind, because the row has no content that depends on state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) { }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
