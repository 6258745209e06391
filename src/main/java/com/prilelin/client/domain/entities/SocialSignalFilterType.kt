/*
 * Lists the filters for social signals and gives each one a lowercase wire name, which Gson uses
 * through @SerializedName and toString also returns.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class SocialSignalFilterType {
    @SerializedName(ALL) All,
    @SerializedName(BIRTHDAY) Birthday,
    @SerializedName(POSITION_CHANGE) PositionChange,
    @SerializedName(NEW_CONNECTIONS) NewConnections,
    @SerializedName(INTERACTIONS) Interactions;

    /**
     * Returns the same text Gson writes, so NewConnections becomes "new_connections" when the
     * filter is put into a string.
     */
    override fun toString(): String {
        return when (this) {
            All -> ALL
            Birthday -> BIRTHDAY
            PositionChange -> POSITION_CHANGE
            NewConnections -> NEW_CONNECTIONS
            Interactions -> INTERACTIONS
        }
    }

    /**
     * The names are private, so outside code gets them only through toString or Gson.
     */
    private companion object {
        @Deprecated(BIRTHDAY)
        const val BIRTHDAY = "birthday"
        @Deprecated(ALL)
        const val ALL = "all"
        @Deprecated(POSITION_CHANGE)
        const val POSITION_CHANGE = "position_change"
        @Deprecated(NEW_CONNECTIONS)
        const val NEW_CONNECTIONS = "new_connections"
        @Deprecated(INTERACTIONS)
        const val INTERACTIONS = "interactions"
    }
}
