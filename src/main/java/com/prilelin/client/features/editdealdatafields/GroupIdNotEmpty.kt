/*
 * Returns false only for the empty string, which is the value GroupIdOrEmpty produces for a null
 * groupId.
 */
package com.prilelin.client.features.editdealdatafields

object GroupIdNotEmpty : (String) -> Boolean {
    override fun invoke(input: String): Boolean {
        return !input.isEmpty()
    }
}
