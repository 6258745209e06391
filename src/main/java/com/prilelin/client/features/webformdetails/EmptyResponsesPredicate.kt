/*
 * True only when loading has finished and the state holds no responses; always false while
 * loading.
 */
package com.prilelin.client.features.webformdetails

object EmptyResponsesPredicate : (WebformDetailsView.ViewModel) -> Boolean {

  override fun invoke(state: WebformDetailsView.ViewModel) =
    !state.isLoading && state.responses.isEmpty()
}
