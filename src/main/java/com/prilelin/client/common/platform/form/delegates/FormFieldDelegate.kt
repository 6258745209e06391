package com.prilelin.client.common.platform.form.delegates

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One row of a form (see FormAdapter). Each delegate draws a single row: it makes the row's view
 * holder and binds it. The view type tells the rows of different delegates apart.
 */
interface FormFieldDelegate {
    val viewType: Int

    fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder

    fun onBindViewHolder(holder: RecyclerView.ViewHolder)
}
