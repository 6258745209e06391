/*
 * Holds a contacts column entry that may be a group of columns, a single field, or both, and
 * getFields merges them with group columns first.
 */
package com.prilelin.client.domain.entities

data class ContactsColumnEntity(
    val group: ContactsColumnGroupEntity? = null,
    val field: ContactsColumnFieldEntity? = null
) {
    fun getFields(): List<ContactsColumnFieldEntity> {
        val fields: ArrayList<ContactsColumnFieldEntity> = ArrayList()
        if (group != null && group.columns != null)
            fields.addAll(group.columns)

        if (field != null)
            fields.add(field)

        return fields
    }
}
