/*
 * Hands each view model's item list to the sticky-header adapter through accept; nothing else from
 * the model is used.
 */
package com.prilelin.client.features.agenda.calendar

import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter

class ItemsSubmitter(private val adapter: StickyHeaderHeterogeneousAdapter) : (CalendarView.ViewModel) -> Unit {

    override fun invoke(model: CalendarView.ViewModel) = adapter.accept(model.items)
}
