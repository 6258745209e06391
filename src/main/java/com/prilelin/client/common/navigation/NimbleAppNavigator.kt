package com.prilelin.client.common.navigation

import androidx.fragment.app.FragmentActivity
import ru.terrakok.cicerone.android.support.SupportAppNavigator

/**
 * Shows each NimbleScreen's fragment in the container with the given id of the host activity.
 * The router's commands reach it only while MainActivity has set it on the NavigatorHolder.
 */
class NimbleAppNavigator(
    activity: FragmentActivity,
    containerId: Int
) : SupportAppNavigator(activity, containerId)
