/*
 * Gson-mapped webform contact-mapping status, binding the is_completely_configured and nullable
 * match_rule JSON keys.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class WebformContactsMappingEntity(
  @SerializedName("is_completely_configured") val isCompletelyConfigured: Boolean,
  @SerializedName("match_rule") val matchRule: String?,
)
