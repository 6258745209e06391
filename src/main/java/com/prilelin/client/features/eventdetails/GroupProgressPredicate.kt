/*
 * Yields true exactly while the view model reports that it is loading.
 */
package com.prilelin.client.features.eventdetails

internal object GroupProgressPredicate : (EventDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: EventDetailsView.ViewModel): Boolean {
        return it.isLoading
    }
}
