/*
 * Maps domain-level task operations onto calls to the NimbleWebApi backend and returns its Rx
 * Single or Completable results unchanged. createTask and updateTask flatten the domain entities
 * into id and name lists, bundle contact and deal ids into a RelatedDataRequest and wrap
 * everything in a request body. getTasks turns typed filters into string and toInt-encoded query
 * values and picks the sort order. The class keeps no state of its own, so its methods can be
 * called in any order.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.CreateCommentRequest
import com.prilelin.client.data.entities.requests.CreateTaskRequest
import com.prilelin.client.data.entities.requests.RelatedDataRequest
import com.prilelin.client.data.entities.requests.UpdateTaskRequest
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.TasksEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.TasksRepository

import io.reactivex.Completable
import io.reactivex.Single

import kotlinx.toInt

internal class RemoteTasksRepository(
    private val backend: NimbleWebApi
) : TasksRepository {
    override fun createTask(
        subject: String,
        notes: String?,
        isImportant: Boolean,
        completed: Boolean,
        completedTime: String?,
        dueDate: String?,
        assignedTo: UserEntity,
        contacts: List<RelatedContactEntity>,
        deals: List<DealEntity>,
        newDeals: List<NewDealEntity>,
        tags: List<TagEntity>
    ): Single<TaskEntity> {
        val assignedToId = assignedTo.userId
        // A tag with a null name becomes an empty string rather than being dropped, so the list
        // keeps one entry per tag.
        val tagNames = tags.map { it.tagName ?: "" }
        // Contacts without an id are skipped, unlike tags.
        val relatedContactIds = contacts.mapNotNull { it.id }
        // Existing and newly created deals share one id list, with existing deals first: two deals
        // plus one new deal give three ids.
        val relatedDealIds = deals.map { it.dealId } + newDeals.map { it.dealId }
        val relatedData = RelatedDataRequest(relatedContactIds, relatedDealIds)

        return backend.createTask(
            CreateTaskRequest(
                subject,
                notes,
                completed,
                relatedData,
                tagNames,
                completedTime,
                dueDate,
                assignedToId,
                isImportant
            )
        )
    }

    override fun updateTask(
        taskId: String,
        subject: String,
        notes: String?,
        isImportant: Boolean,
        completed: Boolean,
        contacts: List<RelatedContactEntity>,
        deals: List<DealEntity>,
        newDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
        completedTime: String?,
        dueDate: String?,
        assignedTo: UserEntity?
    ): Single<TaskEntity> {
        // Unlike createTask, the assignee is optional here, and a null one is sent as a null id.
        val assignedToId = assignedTo?.userId
        val tagNames = tags.map { it.tagName ?: "" }
        val relatedContactIds = contacts.mapNotNull { it.id }
        val relatedDealIds = deals.map { it.dealId } + newDeals.map { it.dealId }
        val relatedData = RelatedDataRequest(relatedContactIds, relatedDealIds)

        // The task id is passed both as the call's own parameter and inside the request body.
        return backend.updateTask(
            taskId,
            UpdateTaskRequest(
                taskId,
                subject,
                completed,
                relatedData,
                tagNames,
                notes,
                completedTime,
                dueDate,
                isImportant,
                assignedToId
            )
        )
    }

    override fun deleteTask(taskId: String): Completable = backend.deleteTask(taskId)

    override fun createTaskComment(
        taskId: String,
        commentText: String
    ): Single<CommentEntity> =
        backend.createTaskComment(taskId, CreateCommentRequest(commentText))

    override fun deleteTaskComment(taskId: String, commentId: String): Completable =
        backend.deleteTaskComment(taskId, commentId)

    override fun setTaskImportant(taskId: String): Completable =
        backend.setTaskImportant(taskId)

    override fun removeTaskImportant(taskId: String): Completable =
        backend.removeTaskImportant(taskId)

    override fun setTaskComplete(taskId: String): Completable =
        backend.setTaskComplete(taskId)

    override fun removeTaskComplete(taskId: String): Completable =
        backend.removeTaskComplete(taskId)

    /**
     * Filters that are not given stay null, and page and perPage are passed through as they are.
     */
    override fun getTasks(
        dueDateFrom: String?,
        dueDateTo: String?,
        assignedTo: String?,
        tags: List<String>,
        completed: Boolean?,
        isDelegated: Boolean?,
        isImportant: Boolean?,
        page: Int,
        perPage: Int
    ): Single<TasksEntity> =
        backend.getTasks(
            dueDateFrom,
            dueDateTo,
            assignedTo = assignedTo?.let { "user.$it" },
            tags = tags.takeIf { it.isNotEmpty() }?.joinToString(","),
            completed = completed?.toInt(),
            isDelegated = isDelegated?.toInt(),
            isImportant = isImportant?.toInt(),
            sort = if (completed == true) "desc" else "asc",
            sortField = if (completed == true) "completed_time" else "due_date",
            page = page,
            perPage = perPage
        )
}
