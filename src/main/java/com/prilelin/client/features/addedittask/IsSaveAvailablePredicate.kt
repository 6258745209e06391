/*
 * Reads the isSaveAvailable flag from a view model as a Boolean.
 */
package com.prilelin.client.features.addedittask

private object IsSaveAvailablePredicate : Function1<AddEditTaskView.ViewModel, Boolean> {
    override fun invoke(it: AddEditTaskView.ViewModel): Boolean = it.isSaveAvailable
}
