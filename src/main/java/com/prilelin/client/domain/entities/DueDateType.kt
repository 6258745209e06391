/*
 * Due date choices: relative periods, or one exact date and time.
 */
package com.prilelin.client.domain.entities

enum class DueDateType {
    Today,
    Tomorrow,
    ThisWeek,
    NextWeek,
    Later,
    SpecificDateTime
}
