/*
 * Gson-mapped group holding a list of pipeline fields, with a nullable group id, group name and
 * logo id.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class NewDealPipelineGroupEntity(
    @SerializedName("fields") val fields: List<NewDealPipelineFieldMemberEntity>,
    @SerializedName("group_id") val groupId: String?,
    @SerializedName("group_name") val groupName: String?,
    @SerializedName("logo_id") val logoId: String?
)
