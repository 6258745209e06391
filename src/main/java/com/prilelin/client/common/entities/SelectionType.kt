/*
 * Enumerates three selection modes, with no data or behaviour beyond the constant names.
 */
package com.prilelin.client.common.entities

enum class SelectionType {
    Single,
    Multiple,
    MultipleChosenExcluded
}
