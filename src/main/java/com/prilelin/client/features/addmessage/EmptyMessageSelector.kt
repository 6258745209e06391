/*
 * Reports true when the view model's message is empty, otherwise false.
 */
package com.prilelin.client.features.addmessage

object EmptyMessageSelector : (AddMessageView.ViewModel) -> Boolean {
    override fun invoke(viewModel: AddMessageView.ViewModel): Boolean = viewModel.message.isEmpty()
}
