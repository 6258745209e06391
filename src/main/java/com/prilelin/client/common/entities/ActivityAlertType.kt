/*
 * Names four activity kinds: Event, Task, Call and a generic Activity.
 */
package com.prilelin.client.common.entities

enum class ActivityAlertType {
    Event,
    Task,
    Call,
    Activity
}
