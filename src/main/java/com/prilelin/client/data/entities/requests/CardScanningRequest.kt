/*
 * Request body carrying one data id, serialized as "scan_data_id".
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class CardScanningRequest(
    @SerializedName("scan_data_id")
    val scanDataId: String
)
