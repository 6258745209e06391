/*
 * Holds contact field metadata keyed by field name and exposes the selectable values for four lead
 * fields. Each getter looks up its key, takes the first field in that key's list and returns that
 * field's presentation values. A missing key or an empty list gives an empty list rather than
 * null.
 */
package com.prilelin.client.domain.entities

data class ContactsMetaDataEntity(val fields: Map<String, List<ContactsMetaFieldEntity>> = emptyMap()) {

    val leadSourceValues: List<ContactsMetaValueEntity>
        get() {
            return fields[FILED_LEAD_SOURCE]?.firstOrNull()?.presentation?.values ?: emptyList()
        }

    val leadStatusValues: List<ContactsMetaValueEntity>
        get() {
            return fields[FILED_LEAD_STATUS]?.firstOrNull()?.presentation?.values ?: emptyList()
        }

    val leadTypeValues: List<ContactsMetaValueEntity>
        get() {
            return fields[FILED_LEAD_TYPE]?.firstOrNull()?.presentation?.values ?: emptyList()
        }

    val leadRatingValues: List<ContactsMetaValueEntity>
        get() {
            return fields[FILED_RATING]?.firstOrNull()?.presentation?.values ?: emptyList()
        }

    /**
     * Lookups match these keys exactly, so map keys must use the same lowercase text and spaces.
     */
    companion object {
        const val FILED_LEAD_SOURCE: String = "lead source"
        const val FILED_LEAD_STATUS: String = "lead status"
        const val FILED_LEAD_TYPE: String = "lead type"
        const val FILED_RATING: String = "rating"
    }

}
