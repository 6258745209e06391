package com.prilelin.client.features.socialinfo.social

import com.prilelin.client.common.navigation.NavigationEvent

/**
 * Navigation event for going to the previous screen in stack.
 */
object SocialDataBackClicked : NavigationEvent
