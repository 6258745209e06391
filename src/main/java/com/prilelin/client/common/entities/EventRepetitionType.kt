/*
 * Enumerates the repetition choices for an event, from Nothing to Custom.
 */
package com.prilelin.client.common.entities

enum class EventRepetitionType {
    Nothing,
    Daily,
    Weekly,
    Monthly,
    Yearly,
    Custom
}
