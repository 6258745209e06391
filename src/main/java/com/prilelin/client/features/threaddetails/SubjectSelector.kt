/*
 * Returns the view model's subject string as it is, with no formatting.
 */
package com.prilelin.client.features.threaddetails

internal object SubjectSelector : (ThreadDetailsView.ViewModel) -> String {

    override fun invoke(viewModel: ThreadDetailsView.ViewModel): String {
        return viewModel.subject
    }
}
