/*
 * Exposes an ImageView's drawable as a read-write property backed by setImageDrawable.
 */
package android.widget

import android.graphics.drawable.Drawable

inline var ImageView.image: Drawable?
    get() = drawable
    set(drawable) = setImageDrawable(drawable)
