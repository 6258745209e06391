/*
 * Gson fills uploadTarget from the upload_target key through SerializedName on the backing field.
 */
package com.prilelin.client.data.entities.responses

import com.google.gson.annotations.SerializedName
import com.prilelin.client.domain.entities.UploadTargetEntity

data class UploadTargetResponse(@field:SerializedName("upload_target") val uploadTarget: UploadTargetEntity)
