/*
 * Maps a ViewModel to its isLoading flag for use as an Rx mapper.
 */
package com.prilelin.client.features.editdealdatafields

internal object GroupProgressIsLoading : (EditDealDataFieldsView.ViewModel) -> Boolean {
    override fun invoke(it: EditDealDataFieldsView.ViewModel) = it.isLoading
}
