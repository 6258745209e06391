/*
 * Gson-mapped user group whose group_id and read_only JSON keys bind to camelCase properties, and
 * both access flags can be changed.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class UsersGroupEntity(
    val name: String,
    val description: String?,
    val icon: String?,
    val members: List<UserEntity>,
    var readWrite: Boolean,
    @SerializedName("group_id") val groupId: String,
    @SerializedName("read_only") var readOnly: Boolean,
)
