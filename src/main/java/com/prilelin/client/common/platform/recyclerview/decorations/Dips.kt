package com.prilelin.client.common.platform.recyclerview.decorations

import android.view.View

/**
 * dp to pixels for the decorations, truncated like android.view.dip, which these files don't
 * import so that they build on their own.
 */
internal fun View.dipPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

internal fun View.dipPx(value: Float): Int = (value * resources.displayMetrics.density).toInt()
