/*
 * Maps sharing levels to the strings Gson reads and writes and to display labels. toString returns
 * labels such as "Public (View-Only)", not the wire strings. As a result, fromString(x.toString())
 * yields Custom for every constant.
 */
package com.prilelin.client.common.entities

import com.google.gson.annotations.SerializedName

enum class PrivacyType {
    @SerializedName(READ_WRITE)
    ReadWrite,
    @SerializedName(READ_ONLY)
    ReadOnly,
    @SerializedName(PRIVATE)
    Private,
    Custom;

    override fun toString(): String {
        return when (this) {
            ReadWrite -> "Public (View/Edit)"
            ReadOnly -> "Public (View-Only)"
            Private -> "Private"
            Custom -> "Custom"
        }
    }

    companion object {

        private const val READ_WRITE = "read-write"
        private const val READ_ONLY = "read-only"
        private const val PRIVATE = "private"

        fun fromString(type: String?): PrivacyType {
            return when (type) {
                READ_WRITE -> ReadWrite
                READ_ONLY -> ReadOnly
                PRIVATE -> Private
                else -> Custom
            }
        }
    }
}
