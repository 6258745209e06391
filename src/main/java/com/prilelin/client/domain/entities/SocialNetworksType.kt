/*
 * Lists social network kinds, each bound to a lower-case plural string kept once in the companion
 * object. SerializedName takes those constants for Gson, and toString returns the same constant,
 * so the JSON form and the printed form share one source.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class SocialNetworksType {

    @SerializedName(ANGELLISTS)
    Angellists,

    @SerializedName(BIGKLOUTS)
    Bigklouts,

    @SerializedName(FACEBOOKS)
    Facebooks,

    @SerializedName(FOURSQUARES)
    Foursquares,

    @SerializedName(GPLUSES)
    Gpluses,

    @SerializedName(INSTAGRAMS)
    Instagrams,

    @SerializedName(KLOUTS)
    Klouts,

    @SerializedName(LINKEDINS)
    Linkedins,

    @SerializedName(OWLERS)
    Owlers,

    @SerializedName(TWITTERS)
    Twitters,

    @SerializedName(SKYPES)
    Skypes,

    @SerializedName(YOUTUBES)
    Youtubes,

    @SerializedName(TIKTOKS)
    Tiktoks;

    /**
     * Maps each constant to its companion string, e.g. Gpluses gives "gpluses"; the when must
     * cover every constant or it will not compile.
     */
    override fun toString(): String {
        return when (this) {
            Angellists -> ANGELLISTS
            Bigklouts -> BIGKLOUTS
            Facebooks -> FACEBOOKS
            Foursquares -> FOURSQUARES
            Gpluses -> GPLUSES
            Instagrams -> INSTAGRAMS
            Klouts -> KLOUTS
            Linkedins -> LINKEDINS
            Owlers -> OWLERS
            Twitters -> TWITTERS
            Skypes -> SKYPES
            Youtubes -> YOUTUBES
            Tiktoks -> TIKTOKS
        }
    }

    /**
     * These are const vals because annotation arguments must be compile-time constants; being
     * private still lets the enum constants above use them, as they sit in the same class.
     */
    companion object {
        private const val ANGELLISTS = "angellists"
        private const val BIGKLOUTS = "bigklouts"
        private const val FACEBOOKS = "facebooks"
        private const val FOURSQUARES = "foursquares"
        private const val GPLUSES = "gpluses"
        private const val INSTAGRAMS = "instagrams"
        private const val KLOUTS = "klouts"
        private const val LINKEDINS = "linkedins"
        private const val OWLERS = "owlers"
        private const val SKYPES = "skypes"
        private const val TIKTOKS = "tiktoks"
        private const val TWITTERS = "twitters"
        private const val YOUTUBES = "youtubes"
    }
}
