/*
 * Lists sort orders; of() matches a constant name exactly, else NameAsc.
 */
package com.prilelin.client.domain.entities

enum class SortType {
    NameAsc, NameDesc, NewerFirst, OlderFirst;

    companion object {
        fun of(type: String): SortType = values().find { it.name == type } ?: NameAsc
    }
}
