/*
 * Holds the JSON body that sets a contact's avatar, keyed data_id and avatar_url.
 */
package com.prilelin.client.data.entities.requests

import com.google.gson.annotations.SerializedName

data class UpdateContactAvatarRequest(@SerializedName("data_id") val dataId: String?,
                                      @SerializedName("avatar_url") val avatarUrl: String?)
