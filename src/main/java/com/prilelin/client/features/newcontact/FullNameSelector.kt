/*
 * Reduces a view model to its fullName string, dropping every other field.
 */
package com.prilelin.client.features.newcontact

internal object FullNameSelector : Function1<NewContactView.ViewModel, String> {

    override fun invoke(model: NewContactView.ViewModel) = model.fullName
}
