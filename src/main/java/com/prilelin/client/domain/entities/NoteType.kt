/*
 * Lists the kinds of records a note can belong to.
 */
package com.prilelin.client.domain.entities

enum class NoteType {
    Contact,
    Event,
    Deal,
    NewDeal,
    RelatedContact
}
