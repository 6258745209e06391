/*
 * Bundles one environment's type, server base URL and per-service app ids and keys.
 */
package com.prilelin.client.common.evironment

data class EnvironmentEntity(
    val type: EnvironmentType,
    val baseUrl: String,
    val oneSignalAppId: String,
    val intercomAppId: String,
    val intercomKey: String,
    val mixpanelKey: String
)
