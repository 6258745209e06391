/*
 * Shows a RecyclerView whose rows are FormFieldDelegate objects, one per row and in list order.
 * Item count, view type and binding all read the delegate list by position, while holder creation
 * searches the list by view type. Delegates that are also Disposable join the adapter's bag, so
 * disposing the adapter disposes them too.
 */
package com.prilelin.client.common.platform.form

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.prilelin.client.common.platform.form.delegates.FormFieldDelegate
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

/**
 * Delegating Disposable to the bag means dispose() and isDisposed act on the bag that holds the
 * disposable delegates.
 */
class FormAdapter private constructor(private val disposeBag: CompositeDisposable) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Disposable by disposeBag {

    private val delegates: MutableList<FormFieldDelegate> = mutableListOf()

    constructor() : this(CompositeDisposable())

    fun addDelegate(delegate: FormFieldDelegate) {
        (delegate as? Disposable)?.addTo(disposeBag)
        delegates.add(delegate)
    }

    fun clearDelegates() {
        // This does not notify the RecyclerView, so the caller must notify after changing the
        // rows.
        delegates.clear()
    }

    /**
     * Replaces the rows with one row drawn from [layout], the placeholder the screen shows for
     * [model] until its own rows are added.
     */
    fun submit(model: Any?, @LayoutRes layout: Int) {
        delegates.clear()
        delegates.add(LayoutRowDelegate(layout))
        notifyDataSetChanged()
    }

    /**
     * A static row: the layout inflated as it is, with nothing to bind.
     */
    private class LayoutRowDelegate(@LayoutRes private val layout: Int) : FormFieldDelegate {
        /**
         * The view type is the layout id itself, so two rows with the same layout share one type.
         */
        override val viewType: Int
            get() = layout

        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {}
    }

    override fun getItemCount(): Int = delegates.size

    override fun getItemViewType(position: Int): Int =
        delegates[position].viewType

    /**
     * The first delegate with a matching view type creates the holder, so rows sharing a type get
     * holders from that one delegate; no match throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        delegates
            .firstOrNull { it.viewType == viewType }
            ?.onCreateViewHolder(parent)
            ?: throw IllegalStateException()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegates[position].onBindViewHolder(holder)
    }
}
