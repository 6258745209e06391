/*
 * Lets a view model through only when its subject has at least one character.
 */
package com.prilelin.client.features.threaddetails

internal object SubjectNotEmptyFilter : (ThreadDetailsView.ViewModel) -> Boolean {

    override fun invoke(viewModel: ThreadDetailsView.ViewModel): Boolean {
        return viewModel.subject.isNotEmpty()
    }
}
