/*
 * Holds one nullable field per kind of detail a proceeding can carry, filled by
 * ProceedingDetailsDeserializer; the last three are var, so reassignable.
 */
package com.prilelin.client.domain.entities

data class ProceedingDetailsEntity(
        val activity: ActivityEntity?,
        val note: NoteEntity?,
        val message: ContactMessageEntity?,
        val contactAttachment: ContactAttachmentEntity?,
        val dealAttachment: DealAttachmentEntity?,
        val dealThread: ThreadEntity?,
        var user: UserEntity?,
        var changeLog: ChangeLogEntity?,
        var webformResponse: WebformResponseActivityEntity?)
