/*
 * Defines four task group kinds, whose declaration order sets their ordinal values.
 */
package com.prilelin.client.features.tasks

enum class TaskGroupType { Overdue, Today, Upcoming, NoDueDate }
