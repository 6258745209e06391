/*
 * Runnable that makes the RecyclerView recompute all item decorations; ContactsListUpdater hands
 * it to the adapter along with each new list.
 */
package com.prilelin.client.features.choosecontacts

import androidx.recyclerview.widget.RecyclerView

class DecorationInvalidator(private val recyclerView: RecyclerView) :
    Runnable {

    override fun run() = recyclerView.invalidateItemDecorations()
}
