package com.prilelin.client.data.entities.requests

/**
 * Request for changing of deal status
 * @property status new status*/
data class ChangeDealStatusRequest(
    val id: String,
    val amount: String? = null,
    val status: String
)
