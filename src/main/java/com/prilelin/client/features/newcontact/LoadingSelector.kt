/*
 * Reduces a view model to its isLoading flag alone.
 */
package com.prilelin.client.features.newcontact

internal object LoadingSelector : Function1<NewContactView.ViewModel, Boolean> {

    override fun invoke(model: NewContactView.ViewModel) = model.isLoading
}
