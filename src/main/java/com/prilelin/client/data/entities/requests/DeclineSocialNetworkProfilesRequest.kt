/*
 * Request body holding one map from string keys to string lists.
 */
package com.prilelin.client.data.entities.requests

data class DeclineSocialNetworkProfilesRequest(val identities: Map<String, List<String>>)
