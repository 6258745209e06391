/*
 * Lists the two contact kinds, which Gson maps from the JSON strings "person" and "company", and
 * toString returns those same lowercase strings.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class ContactType {
    @SerializedName("person")
    Person,
    @SerializedName("company")
    Company;

    private companion object {
        @Deprecated("use enum constant")
        const val PERSON = "person"
        @Deprecated("use enum constant")
        const val COMPANY = "company"
    }

    override fun toString() = when(this) {
        Person -> PERSON
        Company -> COMPANY
    }

}
