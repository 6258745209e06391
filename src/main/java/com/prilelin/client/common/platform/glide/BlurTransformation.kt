package com.prilelin.client.common.platform.glide

import android.content.Context
import kotlin.math.roundToInt

/**
 * Glide transformation that blurs the loaded picture (covers behind avatars). The blurring is
 * glide-transformations' own; this only adds the builder the screens use.
 */
class BlurTransformation private constructor(radius: Int, sampling: Int) :
    jp.wasabeef.glide.transformations.BlurTransformation(radius, sampling) {

    class Builder(@Suppress("unused") private val context: Context) {
        private var radius = DEFAULT_RADIUS

        fun blurRadius(radius: Float) = apply { this.radius = radius }

        fun build() = BlurTransformation(radius.roundToInt().coerceIn(1, MAX_RADIUS), SAMPLING)
    }

    private companion object {
        const val DEFAULT_RADIUS = 25f
        const val MAX_RADIUS = 25
        const val SAMPLING = 1
    }
}
