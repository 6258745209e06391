/*
 * Past or pending direction. Gson reads and writes it, and toString prints it, as the same
 * lowercase word.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class DirectionType {
    @SerializedName("past") Past,
    @SerializedName("pending") Pending;

    override fun toString(): String {
        return when (this) {
            Past -> PAST
            Pending -> PENDING
        }
    }

    /**
     * Private, so these strings can be used only inside this enum.
     */
    private companion object {
        const val PAST = "past"
        const val PENDING = "pending"
    }
}
