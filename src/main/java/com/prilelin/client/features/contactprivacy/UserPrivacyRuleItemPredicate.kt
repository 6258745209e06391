/*
 * Matches any PrivacyRuleItem; list and position are not looked at.
 */
package com.prilelin.client.features.contactprivacy

internal class UserPrivacyRuleItemPredicate : Function3<Any?, List<Any>, Int, Boolean> {
    override fun invoke(item: Any?, items: List<Any>, position: Int): Boolean =
            item is ContactPrivacyView.PrivacyRuleItem
}
