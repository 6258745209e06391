/*
 * Onboarding's navigation events; the only one says the screen closed.
 */
package com.prilelin.client.features.onboarding

import com.prilelin.client.common.navigation.NavigationEvent

sealed class OnboardingNavigationEvent : NavigationEvent {
    object ScreenClosed : OnboardingNavigationEvent()
}
