package com.prilelin.client.common.sharedfeature

/**
 * A result one screen hands to another through SharedFeature. [eventId] is the id the receiving
 * screen passed on as outEventId when it opened the sender; the receiver listens under that id.
 */
interface SharedEvent {
    val eventId: String
}
