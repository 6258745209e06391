/*
 * Declares background jobs to schedule or enqueue: agenda notifications, a file download and a
 * contacts import. Every call returns nothing, so callers get neither a result nor an error back.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.PhoneGroupEntity
import com.prilelin.client.domain.entities.TagEntity

interface WorkerRepository {

    fun scheduleAgendaNotifications()

    fun enqueueFileDownload(fileUrl:String, fileName:String, fileType:String)

    fun enqueueContactsImport(phones: List<PhoneGroupEntity>, tags: List<TagEntity>)
}
