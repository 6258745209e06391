/*
 * Lists four privacy levels, gives three of them fixed JSON names, and gives each a display label
 * through toString.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class PrivacyType {
    @SerializedName(READ_WRITE)
    ReadWrite,

    @SerializedName(READ_ONLY)
    ReadOnly,

    @SerializedName(PRIVATE)
    Private,
    Custom;

    override fun toString(): String =
        when (this) {
            ReadWrite -> "Public (View/Edit)"
            ReadOnly -> "Public (View-Only)"
            Private -> "Private"
            Custom -> "Custom"
        }

    companion object {
        private const val READ_WRITE = "read-write"
        private const val READ_ONLY = "read-only"
        private const val PRIVATE = "private"

        /**
         * Maps the three wire strings back to their constants; null or any other string, including
         * a constant name such as "ReadWrite", falls through to Custom.
         */
        fun fromString(value: String?): PrivacyType =
            when (value) {
                READ_WRITE -> ReadWrite
                READ_ONLY -> ReadOnly
                PRIVATE -> Private
                else -> Custom
            }
    }
}
