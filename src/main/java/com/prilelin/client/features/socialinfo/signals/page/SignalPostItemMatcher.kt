/*
 * Reports whether an element is a SignalPostItem, ignoring the list and position arguments.
 */
package com.prilelin.client.features.socialinfo.signals.page

internal class SignalPostItemMatcher : Function3<Any?, List<Any?>, Int, Boolean> {
    override fun invoke(element: Any?, items: List<Any?>, position: Int): Boolean {
        return element is SignalsPageView.SignalPostItem
    }
}
