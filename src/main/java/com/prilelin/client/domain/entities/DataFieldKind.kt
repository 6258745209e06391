/*
 * Links the JSON names of field kinds to enum values in both directions. Gson uses the
 * SerializedName keys, toString returns the same key, and fromString reads a key back into a kind.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class DataFieldKind {
	@SerializedName("string") ShortString,
	@SerializedName("long_string") LongString,
	@SerializedName("choice") Choice,
	@SerializedName("datetime") DateTime,
	@SerializedName("address") Address,
	@SerializedName("number") Number,
	@SerializedName("boolean") Boolean,
	@SerializedName("user") User,
	@SerializedName("employment") Employment;

	/**
	 * Returns the JSON key instead of the constant name, so Boolean prints as "boolean" and not
	 * "Boolean".
	 */
	override fun toString(): String {
		return when (this) {
			ShortString -> "string"
			LongString -> "long_string"
			Number -> "number"
			Choice -> "choice"
			DateTime -> "datetime"
			Address -> "address"
			Boolean -> "boolean"
			User -> "user"
			Employment -> "employment"
		}
	}

	companion object {
		const val SHORT_STRING = "string"
		const val LONG_STRING = "long_string"
		const val NUMBER = "number"
		const val CHOICE = "choice"
		const val DATE_TIME = "datetime"
		const val ADDRESS = "address"
		const val BOOLEAN = "boolean"
		const val USER = "user"
		const val EMPLOYMENT = "employment"

		/**
		 * Null, unknown values and "string" all map to ShortString; for example, "text" gives
		 * ShortString and "number" gives Number.
		 */
		fun fromString(type: String?): DataFieldKind {
			return when (type) {
				NUMBER -> Number
				CHOICE -> Choice
				DATE_TIME -> DateTime
				ADDRESS -> Address
				BOOLEAN -> Boolean
				USER -> User
				EMPLOYMENT -> Employment
				LONG_STRING -> LongString
				else -> ShortString
			}
		}
	}
}
