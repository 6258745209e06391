/*
 * True when the draft text in the pair differs from the draft already held in the state.
 */
package com.prilelin.client.features.customactivitydetails

internal object DraftChangedPredicate : (Pair<String?, CustomActivityDetailsView.ViewModel>) -> Boolean {
    override fun invoke(pair: Pair<String?, CustomActivityDetailsView.ViewModel>): Boolean {
        return pair.first != pair.second.commentDraft
    }
}
