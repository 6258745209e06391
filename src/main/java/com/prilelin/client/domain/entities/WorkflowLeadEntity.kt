/*
 * Wraps a single contact as one lead entry in a workflow response.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class WorkflowLeadEntity(@SerializedName("contact") val contact: ContactEntity)
