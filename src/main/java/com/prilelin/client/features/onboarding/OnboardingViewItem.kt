package com.prilelin.client.features.onboarding

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter

/**
 * A row of the onboarding pager: the intro item or one page.
 */
typealias OnboardingViewItem = HeterogeneousAdapter.Item
