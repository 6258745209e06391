/*
 * A single stateless predicate that is true while the view model reports loading.
 */
package com.prilelin.client.features.newdealdetails

internal object GroupProgressPredicate : (NewDealDetailsView.ViewModel) -> Boolean {
    override fun invoke(it: NewDealDetailsView.ViewModel): Boolean = it.isLoading
}
