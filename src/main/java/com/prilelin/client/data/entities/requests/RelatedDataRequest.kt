/*
 * Holds two lists of string identifiers, contacts and deals, each empty when omitted.
 */
package com.prilelin.client.data.entities.requests

data class RelatedDataRequest(
    val contacts: List<String> = emptyList(),
    val deals: List<String> = emptyList()
) {
}
