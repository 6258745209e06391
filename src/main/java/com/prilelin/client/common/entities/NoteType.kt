/*
 * Enumerates the five kinds of note, with no attached data or behaviour.
 */
package com.prilelin.client.common.entities

enum class NoteType {
    Contact,
    Event,
    Deal,
    NewDeal,
    RelatedContact
}
