/*
 * Builds the list-adapter delegates that render pending, overdue and past interaction groups, all
 * inflating the same contact-interactions layout. Each factory looks up its views once, when a
 * view holder is created, and fills them in `bind` from the item's interactions, calendars and
 * deal fields. The callers' callbacks are passed straight through, so a menu or email tap inside
 * the interactions view reaches the screen that supplied them. The three differ only in item type,
 * title and "show more" text, and in which list slot of the view gets the interactions.
 */
package com.prilelin.client.features.interactions.page

import android.view.View
import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.ContactInteractionsView
import com.prilelin.client.domain.entities.ActivityType

/**
 * Matches only `PendingInteractionsItem` entries in the heterogeneous list; `loadMoreAction` fires
 * from the "show more" button.
 */
fun pendingInteractionsDelegate(loadMoreAction: () -> Unit,
                                showOptionsMenuAction: (String, String, ActivityType, ContactInteractionsView.InteractionEventType) -> Unit,
                                emailClickListener: (String) -> Unit): AdapterDelegate<List<HeterogeneousAdapter.Item>>
        = adapterDelegate<PendingInteractionsItem, HeterogeneousAdapter.Item>(R.layout.item_contact_interactions) {
    val title = findViewById<TextView>(R.id.textview_iteminteractions_title)
    val showMore = findViewById<TextView>(R.id.textview_iteminteractions_show_more)
    val pendingInteractions = findViewById<ContactInteractionsView>(R.id.contactinteractionsview_iteminteractions)
    // Set once per view holder rather than in `bind`, because the action does not depend on the
    // bound item.
    showMore.setOnClickListener { loadMoreAction() }
    bind {
        title.text = getString(R.string.pending_interactions)
        // Clears all four relative drawables on each bind, so the title shows text only.
        title.setCompoundDrawablesRelative(null, null, null, null)
        showMore.text = getString(R.string.show_more_pending_interactions)
        // The button is hidden with GONE, so it takes no space when the item reports no further
        // interactions to load.
        showMore.visibility = if (item.hasMoreInteractions) View.VISIBLE else View.GONE
        // The first (overdue) list is left at its default
        pendingInteractions.setInteractions(pastInteractions = item.interactions, calendars = item.calendars, dealFields = item.dealFields)
        // Set again on every bind, so a reused holder always calls the callbacks of the delegate
        // that bound it.
        pendingInteractions.setMenuClickListener(showOptionsMenuAction)
        pendingInteractions.setEmailClickListener(emailClickListener)
    }
}

/**
 * Takes no load-more callback, and its `bind` never touches the "show more" view, so that view
 * keeps whatever state the layout gives it.
 */
fun overdueInteractionsDelegate(showOptionsMenuAction: (String, String, ActivityType, ContactInteractionsView.InteractionEventType) -> Unit,
                                emailClickListener: (String) -> Unit): AdapterDelegate<List<HeterogeneousAdapter.Item>>
        = adapterDelegate<OverdueInteractionsItem, HeterogeneousAdapter.Item>(R.layout.item_contact_interactions) {
    val title = findViewById<TextView>(R.id.textview_iteminteractions_title)
    val overdueInteractions = findViewById<ContactInteractionsView>(R.id.contactinteractionsview_iteminteractions)
    bind {
        title.text = getString(R.string.overdue_interactions)
        title.setCompoundDrawablesRelative(null, null, null, null)
        // The second (pending) list is left at its default
        overdueInteractions.setInteractions(item.interactions, calendars = item.calendars, dealFields = item.dealFields)
        overdueInteractions.setMenuClickListener(showOptionsMenuAction)
        overdueInteractions.setEmailClickListener(emailClickListener)
    }
}

/**
 * Mirrors the pending delegate, changing only the item type and the title and button strings.
 */
fun pastInteractionsDelegate(loadMoreAction: () -> Unit,
                             showOptionsMenuAction: (String, String, ActivityType, ContactInteractionsView.InteractionEventType) -> Unit,
                             emailClickListener: (String) -> Unit): AdapterDelegate<List<HeterogeneousAdapter.Item>>
        = adapterDelegate<PastInteractionsItem, HeterogeneousAdapter.Item>(R.layout.item_contact_interactions) {
    val title = findViewById<TextView>(R.id.textview_iteminteractions_title)
    val showMore = findViewById<TextView>(R.id.textview_iteminteractions_show_more)
    val pastInteractions = findViewById<ContactInteractionsView>(R.id.contactinteractionsview_iteminteractions)
    showMore.setOnClickListener { loadMoreAction() }
    bind {
        title.text = getString(R.string.past_interactions)
        title.setCompoundDrawablesRelative(null, null, null, null)
        showMore.text = getString(R.string.show_more_past_interactions)
        showMore.visibility = if (item.hasMoreInteractions) View.VISIBLE else View.GONE
        // The first (overdue) list is left at its default
        pastInteractions.setInteractions(pastInteractions = item.interactions, calendars = item.calendars, dealFields = item.dealFields)
        pastInteractions.setMenuClickListener(showOptionsMenuAction)
        pastInteractions.setEmailClickListener(emailClickListener)
    }
}
