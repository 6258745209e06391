/*
 * Toggles the formatting actions panel on each click, keeping this button selected exactly when
 * the panel is shown; any state other than VISIBLE makes the panel visible.
 */
package com.prilelin.client.features.addmessage

import android.view.View

class AddMessageViewFormattingTextListener(
    private val messageView: AddMessageView,
    private val button: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (messageView.viewFormattingActions.visibility == View.VISIBLE) {
            messageView.viewFormattingActions.visibility = View.GONE
            button.isSelected = false
        } else {
            messageView.viewFormattingActions.visibility = View.VISIBLE
            button.isSelected = true
        }
    }
}
