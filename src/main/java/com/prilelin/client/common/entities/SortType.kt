/*
 * Four sort orders; of() maps an exact constant name, else NameAsc.
 */
package com.prilelin.client.common.entities

enum class SortType {
    NameAsc,
    NameDesc,
    NewerFirst,
    OlderFirst;

    companion object {
        fun of(type: String): SortType = values().find { it.name == type } ?: NameAsc
    }
}
