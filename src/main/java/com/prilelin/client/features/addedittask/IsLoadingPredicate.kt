/*
 * Reads the isLoading flag from a view model as a Boolean.
 */
package com.prilelin.client.features.addedittask

private object IsLoadingPredicate : Function1<AddEditTaskView.ViewModel, Boolean> {
    override fun invoke(it: AddEditTaskView.ViewModel): Boolean = it.isLoading
}
