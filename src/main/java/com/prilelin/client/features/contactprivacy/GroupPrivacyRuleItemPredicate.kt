/*
 * Matches any PrivacyRuleItem; the list and position arguments play no part in the decision.
 */
package com.prilelin.client.features.contactprivacy

internal class GroupPrivacyRuleItemPredicate : Function3<Any?, List<Any>, Int, Boolean> {
    override fun invoke(item: Any?, items: List<Any>, position: Int): Boolean =
            item is ContactPrivacyView.PrivacyRuleItem
}
