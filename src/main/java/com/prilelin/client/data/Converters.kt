/*
 * Turns list-typed and nested-entity fields into JSON text and back, so each can live in a single
 * string column, all through the one Gson instance held here. Each writer has a reader that takes
 * a nullable string. List readers return an empty list in place of null, while the single-entity
 * readers return null.
 */
package com.prilelin.client.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.prilelin.client.domain.entities.ActivityDetailsEntity
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

class Converters {
    /**
     * Uses default settings, so JSON keys match the entities' field names and null fields are left
     * out of the output.
     */
    val gson: Gson = GsonBuilder().create()

    @TypeConverter
    fun namesToString(value: List<String>): String = gson.toJson(value, object : TypeToken<ArrayList<String?>?>() {}.type)

    @TypeConverter
    fun namesFromString(value: String?): List<String> = if (value != null) gson.fromJson(value, object : TypeToken<ArrayList<String?>?>() {}.type) ?: listOf() else listOf()

    @TypeConverter
    fun idsToString(value: List<Long>): String = gson.toJson(value, object : TypeToken<ArrayList<Long?>?>() {}.type)

    @TypeConverter
    fun idsFromString(value: String?): List<Long> = if (value != null) gson.fromJson(value, object : TypeToken<ArrayList<Long?>?>() {}.type) ?: listOf() else listOf()

    @TypeConverter
    fun commentsToString(value: List<CommentEntity>): String = gson.toJson(value, object : TypeToken<ArrayList<CommentEntity?>?>() {}.type)

    @TypeConverter
    fun commentsFromString(value: String?): List<CommentEntity> = if (value != null) gson.fromJson(value, object : TypeToken<ArrayList<CommentEntity?>?>() {}.type) ?: listOf() else listOf()

    @TypeConverter
    fun tagsToString(value: List<TagEntity>): String = gson.toJson(value, object : TypeToken<ArrayList<TagEntity?>?>() {}.type)

    @TypeConverter
    fun tagsFromString(value: String?): List<TagEntity> = if (value != null) gson.fromJson(value, object : TypeToken<ArrayList<TagEntity?>?>() {}.type) ?: listOf() else listOf()

    @TypeConverter
    fun contactsToString(value: List<RelatedContactEntity>): String = gson.toJson(value, object : TypeToken<ArrayList<RelatedContactEntity?>?>() {}.type)

    @TypeConverter
    fun contactsFromString(value: String?): List<RelatedContactEntity> = if (value != null) gson.fromJson(value, object : TypeToken<ArrayList<RelatedContactEntity?>?>() {}.type) ?: listOf() else listOf()

    @TypeConverter
    fun dealsToString(value: List<DealEntity>): String = gson.toJson(value, object : TypeToken<ArrayList<DealEntity?>?>() {}.type)

    @TypeConverter
    fun dealsFromString(value: String?): List<DealEntity> = if (value != null) gson.fromJson(value, object : TypeToken<ArrayList<DealEntity?>?>() {}.type) ?: listOf() else listOf()

    @TypeConverter
    fun userToString(value: UserEntity?): String? = if (value != null) gson.toJson(value, UserEntity::class.java) else null

    @TypeConverter
    fun userFromString(value: String?): UserEntity? = if (value != null) gson.fromJson(value, UserEntity::class.java) else null

    @TypeConverter
    fun activityTypeToString(value: ActivityTypeEntity): String = gson.toJson(value, ActivityTypeEntity::class.java)

    @TypeConverter
    fun activityTypeFromString(value: String?): ActivityTypeEntity? = if (value != null) gson.fromJson(value, ActivityTypeEntity::class.java) else null

    @TypeConverter
    fun activityDetailsToString(value: ActivityDetailsEntity): String = gson.toJson(value, ActivityDetailsEntity::class.java)

    @TypeConverter
    fun activityDetailsFromString(value: String?): ActivityDetailsEntity? = if (value != null) gson.fromJson(value, ActivityDetailsEntity::class.java) else null
}
