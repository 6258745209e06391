/*
 * Holds a contact built from scanned card data, tying its fields map to the scan by scan_data_id.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.FieldEntity

data class CreateCardScanningContactRequest(
    @SerializedName("scan_data_id") val scanDataId: String,
    @SerializedName("fields") val fields: Map<String, List<FieldEntity>>
)
