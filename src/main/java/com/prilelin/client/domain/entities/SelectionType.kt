/*
 * Names three selection modes: Single, Multiple and MultipleChosenExcluded.
 */
package com.prilelin.client.domain.entities

enum class SelectionType {
    Single,

    Multiple,

    MultipleChosenExcluded
}
