/*
 * Per-environment settings (type, base URL, and service ids and keys), compared by value.
 */
package com.prilelin.client.domain.evironment

data class EnvironmentEntity(
    val type: EnvironmentType,
    val baseUrl: String,
    val oneSignalAppId: String,
    val intercomAppId: String,
    val intercomKey: String,
    val mixpanelKey: String
)
