/*
 * Maps any Unit emission to the single BackClicked UI event, ignoring the input.
 */
package com.prilelin.client.features.addedittask

private object BackClickedMapper : Function1<Unit, AddEditTaskView.UiEvent.BackClicked> {
    override fun invoke(it: Unit): AddEditTaskView.UiEvent.BackClicked {
        return AddEditTaskView.UiEvent.BackClicked
    }
}
