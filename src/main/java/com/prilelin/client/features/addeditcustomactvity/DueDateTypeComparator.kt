/*
 * Reports two view models as equal when their due-date types match, ignoring every other field.
 */
package com.prilelin.client.features.addeditcustomactvity

object DueDateTypeComparator : (AddEditCustomActivityView.ViewModel, AddEditCustomActivityView.ViewModel) -> Boolean {
    override fun invoke(currentState: AddEditCustomActivityView.ViewModel, newState: AddEditCustomActivityView.ViewModel) = currentState.dueDateType == newState.dueDateType
}
