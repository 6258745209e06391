/*
 * Names four alert categories, with no serialized names or extra data.
 */
package com.prilelin.client.domain.entities

enum class ActivityAlertType {
    Event,
    Task,
    Call,
    Activity
}
