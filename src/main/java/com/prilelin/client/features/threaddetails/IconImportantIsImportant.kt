/*
 * Maps a view model to its isImportant flag, with no other logic.
 */
package com.prilelin.client.features.threaddetails

internal object IconImportantIsImportant : (ThreadDetailsView.ViewModel) -> Boolean {
  override fun invoke(model: ThreadDetailsView.ViewModel): Boolean {
    return model.isImportant
  }
}
