/*
 * Wraps the company lifecycle state string; only "trial_suspended" counts as expired.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class CompanyStateEntity(
        @SerializedName("lifecycle_state") val state: String) {

    fun isAccountExpired() = state == "trial_suspended"
}
