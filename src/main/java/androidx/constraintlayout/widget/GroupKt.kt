/*
 * Gives every view referenced by a ConstraintLayout Group the same click listener.
 */
package androidx.constraintlayout.widget

import android.view.View

fun Group.setAllOnClickListener(listener: View.OnClickListener) {
    for (id in referencedIds) {
        rootView.findViewById<View>(id).setOnClickListener(listener)
    }
}
