/*
 * Names four task groups; declaration order gives ordinals Overdue 0 through NoDueDate 3.
 */
package com.prilelin.client.domain.entities

enum class TaskGroupType {
    Overdue,
    Today,
    Upcoming,
    NoDueDate
}
