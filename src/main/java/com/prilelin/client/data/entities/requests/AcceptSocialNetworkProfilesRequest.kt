/*
 * Request body that maps each string key to a list of string values, sent under "accept".
 */
package com.prilelin.client.data.entities.requests

data class AcceptSocialNetworkProfilesRequest(
    val accept: Map<String, List<String>>
)
