/*
 * Names the kinds of numeric field and maps JSON strings to these constants, both through Gson's
 * SerializedName and through fromString.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class FieldNumberType {
    @SerializedName(value = INTEGER) Integer,
    @SerializedName(value = DECIMAL) Decimal,
    @SerializedName(value = PERCENTAGE) Percentage,
    @SerializedName(value = FINANCIAL) Financial,
    Unknown;

    companion object {

        const val INTEGER = "integer"
        const val DECIMAL = "decimal"
        const val PERCENTAGE = "percentage"
        const val FINANCIAL = "financial"

        /**
         * Null, or any string besides the four constants, gives Unknown; matching is
         * case-sensitive, so "Integer" also gives Unknown.
         */
        fun fromString(type: String?): FieldNumberType {
            return type?.let {
                when (it) {
                    INTEGER -> Integer
                    DECIMAL -> Decimal
                    PERCENTAGE -> Percentage
                    FINANCIAL -> Financial
                    else -> Unknown
                }
            } ?: Unknown
        }
    }
}
