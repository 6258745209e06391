package com.prilelin.client.common.platform

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.CommentEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.GetCurrentUserUseCase
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

// Actor steps the activity details features (call, task, custom activity, event) share. Each step
// is given the calling feature's own effects and makes only those.

/**
 * Loads the screen's activity, mapped to the feature's loaded effect: [loadingStarted] first, the
 * loaded effect after a short delay. A failed load becomes a DataLoadingError, which the screen
 * shows in place of the form.
 */
fun <E> Single<E>.loadDetails(loadingStarted: E, errorOccurred: (Throwable) -> E): Observable<E> =
    toObservable()
        .delay(300, TimeUnit.MILLISECONDS)
        .onErrorReturn { errorOccurred(DataLoadingError()) }
        .startWith(loadingStarted)

/**
 * [noEffect], then the signed-in user, whose avatar shows by the comment box.
 */
fun <E> GetCurrentUserUseCase.loadCurrentUser(noEffect: E, loaded: (UserEntity) -> E): Observable<E> =
    invoke().map { loaded(it) }.startWith(noEffect)

/**
 * Deletes the screen's activity: [started] first, [deleted] once it is gone.
 */
fun <E> DeleteActivityUseCase.deleteDetails(activityId: String, type: ActivityType, started: E, deleted: E): Observable<E> =
    invoke(activityId, type).andThen(Observable.just(deleted)).startWith(started)

/**
 * Adds [commentText], trimmed, as a comment of the activity with [activityId] through [create]. A
 * blank text, or no activity yet, adds nothing.
 */
fun <E> createComment(
    activityId: String?,
    commentText: String,
    noEffect: E,
    create: (String, String) -> Single<CommentEntity>,
    created: (CommentEntity) -> E
): Observable<E> =
    activityId?.takeIf { commentText.isNotBlank() }?.let { id ->
        create(id, commentText.trim())
            .toObservable()
            .map { created(it) }
    } ?: Observable.just(noEffect)

/**
 * Deletes the comment chosen in the comment options sheet from the activity with [activityId]
 * through [delete]. The sheet closes first, or alone when there is no activity or comment.
 */
fun <E> deleteComment(
    activityId: String?,
    comment: CommentEntity?,
    optionsMenuHidden: E,
    delete: (String, String) -> Completable,
    deleted: (CommentEntity) -> E
): Observable<E> =
    if (activityId != null && comment != null) {
        delete(activityId, comment.commentId)
            .andThen(Observable.just(deleted(comment)))
            .startWith(optionsMenuHidden)
    } else Observable.just(optionsMenuHidden)
