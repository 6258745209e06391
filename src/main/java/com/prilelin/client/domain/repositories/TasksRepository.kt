/*
 * Declares paged task listing, task creation, update and deletion, the important and complete
 * flags, and task comments. Each flag has separate set and remove calls, each returning
 * Completable. Creation and update emit a TaskEntity, and a new comment emits a CommentEntity.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.TaskEntity
import com.prilelin.client.domain.entities.TasksEntity
import com.prilelin.client.domain.entities.UserEntity
import io.reactivex.Completable
import io.reactivex.Single

interface TasksRepository {

    /**
     * completed, isDelegated and isImportant are nullable Booleans, so null is a third state
     * distinct from false. tags is non-null, so callers must pass a list even when it is empty.
     */
    fun getTasks(
        dueDateFrom: String?,
        dueDateTo: String?,
        assignedTo: String?,
        tags: List<String>,
        completed: Boolean?,
        isDelegated: Boolean?,
        isImportant: Boolean?,
        page: Int,
        perPage: Int
    ): Single<TasksEntity>

    fun deleteTask(taskId: String): Completable

    fun deleteTaskComment(taskId: String, commentId: String): Completable

    /**
     * A task can link to contacts, DealEntity deals and NewDealEntity deals at once, each given as
     * its own list. assignedTo is required on creation.
     */
    fun createTask(
        subject: String,
        notes: String?,
        important: Boolean,
        completed: Boolean,
        completedTime: String?,
        dueDate: String?,
        assignedTo: UserEntity,
        contacts: List<RelatedContactEntity>,
        deals: List<DealEntity>,
        newDeals: List<NewDealEntity>,
        tags: List<TagEntity>
    ): Single<TaskEntity>

    fun createTaskComment(taskId: String, body: String): Single<CommentEntity>

    fun removeTaskImportant(taskId: String): Completable

    fun setTaskImportant(taskId: String): Completable

    fun removeTaskComplete(taskId: String): Completable

    fun setTaskComplete(taskId: String): Completable

    /**
     * Takes the same data as createTask but in a different parameter order, so positional calls
     * must be checked against this signature. assignedTo is nullable here, though required on
     * creation.
     */
    fun updateTask(
        taskId: String,
        subject: String,
        notes: String?,
        important: Boolean,
        completed: Boolean,
        contacts: List<RelatedContactEntity>,
        deals: List<DealEntity>,
        newDeals: List<NewDealEntity>,
        tags: List<TagEntity>,
        completedTime: String?,
        dueDate: String?,
        assignedTo: UserEntity?
    ): Single<TaskEntity>
}
