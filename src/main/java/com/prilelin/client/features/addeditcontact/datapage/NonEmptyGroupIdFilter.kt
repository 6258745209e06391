/*
 * Lets a group id through only when it is non-empty.
 */
package com.prilelin.client.features.addeditcontact.datapage

internal object NonEmptyGroupIdFilter : (String) -> Boolean {
    override fun invoke(
        groupId: String
    ): Boolean = groupId.isNotEmpty()
}
