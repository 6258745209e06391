/*
 * Five task categories; Upcoming is the host state's default page.
 */
package com.prilelin.client.features.tasks

enum class TaskType {
    Upcoming,
    Completed,
    Overdue,
    Starred,
    Delegated
}
