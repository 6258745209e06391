package com.prilelin.client.features.onboarding

import android.graphics.drawable.Drawable

/**
 * One onboarding page: its background and picture, and the title and message shown over them.
 */
data class OnboardingPage(
    val background: Drawable?,
    val image: Drawable?,
    val title: String,
    val message: String
)
