/*
 * Matches list entries that are signal items and ignores the surrounding item list and position.
 */
package com.prilelin.client.features.socialinfo.signals.page

internal class SignalItemPredicate: (Any?, List<Any?>, Int) -> Boolean {
    override fun invoke(item: Any?, items: List<Any?>, position: Int): Boolean =
        item is SignalsPageView.SignalItem
}
