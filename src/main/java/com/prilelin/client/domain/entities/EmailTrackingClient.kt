/*
 * Holds the mail client and operating system recorded for a tracked email event, with raw codes
 * and Gson-mapped readable names.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class EmailTrackingClient(val client: String,
                               val os: String,
                               val platform: String,
                               @SerializedName("client_hr")
                               val clientName: String,
                               @SerializedName("os_hr")
                               val osName: String) {

    /**
     * Treats the code "other" like an empty string, so both count as having no known value.
     */
    fun isOsEmpty(): Boolean = os.isNullOrEmpty() || os == "other"

    fun isClientEmpty(): Boolean = client.isNullOrEmpty() || client == "other"
}
