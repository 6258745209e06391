/*
 * The four constants are Never, Today, InPast and InFeature, in that ordinal order.
 */
package com.prilelin.client.domain.entities

enum class ReminderType {
    Never, Today, InPast, InFeature
}
