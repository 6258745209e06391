/*
 * Push category with id, description and its CategoryChannelEntity list.
 */
package com.prilelin.client.domain.entities

data class PushCategoryEntity(val id: String,
                              val description: String,
                              val channels: List<CategoryChannelEntity>)
