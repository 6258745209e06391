/*
 * Treats two view models as equal when their dueDateType matches, whatever their other fields
 * hold.
 */
package com.prilelin.client.features.addedittask

internal object DueDateTypeComparator :
    Function2<AddEditTaskView.ViewModel, AddEditTaskView.ViewModel, Boolean> {
    override fun invoke(s1: AddEditTaskView.ViewModel, s2: AddEditTaskView.ViewModel): Boolean =
        s1.dueDateType == s2.dueDateType
}
