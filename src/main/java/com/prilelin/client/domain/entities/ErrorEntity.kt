/*
 * Error body holding a raw message and an optional human-readable text.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class ErrorEntity(@SerializedName("message")
                        val message: String,
                        @SerializedName("human_readable_error")
                        val humanReadableError: String?) {

    /**
     * An empty but non-null readable text still wins over message.
     */
    val errorMessage: String get() = humanReadableError ?: message
}
