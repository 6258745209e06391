/*
 * Adds View helpers for the soft keyboard, visibility, background, pixel conversion and delayed
 * actions. It also adds lookups of drawable and color resources by name. Each lookup builds a
 * resource name from an id string and returns null when no such resource exists in the app's
 * package.
 */
package android.view

import android.content.Context
import android.content.dip
import android.graphics.drawable.Drawable
import android.view.inputmethod.InputMethodManager

fun View.showSoftKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT requests the keyboard without forcing it. The request takes effect only for
    // the view that currently has input focus.
    manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideSoftKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(this.windowToken, 0)
}

inline fun View.visibility(visible: Boolean?) {
    // Only true shows the view. Both false and null give GONE, so a hidden view also takes up no
    // layout space.
    visibility = when (visible) {
        true -> View.VISIBLE
        else -> View.GONE
    }
}

@get:JvmName("getBackgroundDrawable")
inline var View.backgroundDrawable: Drawable?
    get() = this.background
    set(value) {
        background = value
    }

inline fun View.dip(value: Int): Int = context.dip(value)

inline fun View.dip(value: Float): Int = context.dip(value)

inline fun View.postDelayed(delayMillis: Long, crossinline action: () -> Unit) = postDelayed({ action() }, delayMillis)

/**
 * For example, logoId "Foo-Bar" becomes "ic_foo_bar". getIdentifier returns 0 when there is no
 * such drawable, and takeIf turns that 0 into null.
 */
fun View.getActivityLogoResourceId(logoId: String): Int? =
    resources.getIdentifier("ic_${logoId.lowercase()}".replace("-", "_"), "drawable", context.packageName)
        .takeIf { it != 0 }

fun View.getCustomFieldLogoResourceId(logoId: String): Int? =
    resources.getIdentifier("ic_custom_field_logo_$logoId", "drawable", context.packageName).takeIf { it != 0 }

fun View.getPipelineColorResourceId(colorId: String): Int? =
    resources.getIdentifier("pipeline_color_$colorId", "color", context.packageName)
        .takeIf { it != 0 }

/**
 * For colorId "red", the name looked up is pipeline_color_red_20.
 */
fun View.getPipelineTransparentColorResourceId(colorId: String): Int? =
    resources.getIdentifier("pipeline_color_${colorId}_20", "color", context.packageName)
        .takeIf { it != 0 }

/**
 * Unlike the activity logo lookup, the id is not lowercased here; only hyphens become underscores.
 */
fun View.getFormLogoResourceId(logoId: String): Int? =
    resources.getIdentifier("ic_form_${logoId.replace("-", "_")}", "drawable", context.packageName)
        .takeIf { it != 0 }
