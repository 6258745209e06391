/*
 * Drives the tag editor for one contact as an MVICore feature. Each Wish goes to Actor, which
 * returns a stream of Effects, Reducer folds each Effect into State, and NewsPublisher turns a
 * back wish or a finished save into one-shot News. Adding and deleting tags only rewrite the local
 * list, and nothing is stored until SaveTags sends the current list to the update use case. A
 * search requests suggestions and drops any tag already in the list.
 */
package com.prilelin.client.features.addedittags

import com.badoo.mvicore.feature.ActorReducerFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.SearchContactTagsUseCase
import com.prilelin.client.domain.usecases.UpdateContactTagsUseCase
import com.prilelin.client.features.addedittags.AddEditTagsFeature.Effect
import com.prilelin.client.features.addedittags.AddEditTagsFeature.News
import com.prilelin.client.features.addedittags.AddEditTagsFeature.State
import com.prilelin.client.features.addedittags.AddEditTagsFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class AddEditTagsFeature(
    initialState: State,
    searchTagsUseCase: SearchContactTagsUseCase,
    updateContactTagsUseCase: UpdateContactTagsUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = initialState,
    actor = Actor(searchTagsUseCase, updateContactTagsUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    data class State(
        val contactId: String,
        val tags: List<TagEntity> = emptyList(),
        val suggestedTags: List<TagEntity> = emptyList(),
        val searchQuery: String = "",
        val perPage: Int = DEFAULT_ITEM_COUNT,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Wish {
        class AddTag(val tag: String) : Wish()
        class DeleteTag(val tag: TagEntity) : Wish()
        class SearchTags(val query: String) : Wish()
        object SaveTags : Wish()
        object NavigateBack : Wish()
    }

    sealed class News {
        class SaveClicked(val tags: List<TagEntity>) : News()
        object BackClicked : News()
    }

    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class SearchingStarted(val query: String) : Effect()
        class TagsUpdated(val tags: List<TagEntity>) : Effect()
        class TagsSaved(val tags: List<TagEntity>) : Effect()
        class SuggestedTagsShown(val tags: List<TagEntity>) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State {
            // Any change to the tag list also clears suggestions and the query. isLoading is set
            // only by LoadingStarted and cleared by TagsSaved or ErrorOccurred.
            return when (effect) {
                Effect.NoEffect -> state
                Effect.LoadingStarted -> state.copy(
                    isLoading = true
                )
                is Effect.TagsUpdated -> state.copy(
                    tags = effect.tags,
                    suggestedTags = emptyList(),
                    searchQuery = ""
                )
                is Effect.TagsSaved -> state.copy(
                    isLoading = false
                )
                is Effect.SearchingStarted -> state.copy(
                    searchQuery = effect.query
                )
                is Effect.SuggestedTagsShown -> state.copy(
                    suggestedTags = effect.tags
                )
                is Effect.ErrorOccurred -> state.copy(
                    isLoading = false,
                    error = effect.error
                )
                Effect.ClearErrors -> state.copy(
                    error = null
                )
            }
        }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            return when {
                // NavigateBack produces only NoEffect, so this fires once per back wish and is
                // checked before the effect.
                wish == Wish.NavigateBack -> News.BackClicked
                // Duplicates by name are dropped only here. Adding "work" twice keeps both in
                // State and in the list sent to the update use case, but this news lists it once.
                effect is Effect.TagsSaved -> News.SaveClicked(effect.tags.distinctBy { it.tagName })
                else -> null
            }
        }
    }

    class Actor(
        private val searchTagsUseCase: SearchContactTagsUseCase,
        private val updateContactTagsUseCase: UpdateContactTagsUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * This is shared by all wishes. Each new search signals it before building its stream, so
         * an older search still running stops at takeUntil and cannot overwrite newer suggestions.
         * The new stream subscribes after the signal, and PublishRelay does not replay, so the new
         * stream is not cut off.
         */
        private val interrupter = PublishRelay.create<Unit>()

        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            return when (wish) {
                is Wish.SearchTags -> searchTags(wish.query, state)
                is Wish.DeleteTag -> deleteTag(wish.tag, state.tags)
                is Wish.AddTag -> addTag(wish.tag, state.tags)
                Wish.SaveTags -> saveTags(state.contactId, state.tags)
                Wish.NavigateBack -> noEffect()
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * LoadingStarted comes first, and TagsSaved is emitted only after the update completes. A
         * failed update never emits TagsSaved.
         */
        private fun saveTags(contactId: String, tags: List<TagEntity>): Observable<Effect> {
            return updateContactTagsUseCase(contactId, tags)
                .andThen(Observable.just<Effect>(Effect.TagsSaved(tags)))
                .startWith(Effect.LoadingStarted)
        }

        private fun addTag(tag: String, tags: List<TagEntity>): Observable<Effect> {
            // A tag that fails TAG_PATTERN becomes a ValidationError stream and does not change
            // the state.
            return if (tag.matches(TAG_PATTERN.toRegex())) {
                val updatedTags = tags.toMutableList().apply {
                    add(TagEntity(tagName = tag))
                }.sortedBy { it.tagName }
                Observable.just<Effect>(Effect.TagsUpdated(updatedTags))
            } else {
                Observable.error(ValidationError())
            }
        }

        private fun deleteTag(tag: TagEntity, tags: List<TagEntity>): Observable<Effect> {
            val updatedTags = tags.toMutableList().apply {
                // This removes the first equal element. If nothing matches, the list is unchanged
                // but TagsUpdated is still emitted.
                remove(tag)
            }
            return Observable.just<Effect>(Effect.TagsUpdated(updatedTags))
        }

        private fun searchTags(query: String, state: State): Observable<Effect> {
            interrupter.accept(Unit)

            return searchTagsUseCase(query, state.perPage)
                .toObservable()
                .map<Effect> { tags ->
                    val suggestedTags = tags.filter { item ->
                        state.tags.none { it.tagName == item.tagName }
                    }
                    Effect.SuggestedTagsShown(suggestedTags)
                }
                .takeUntil(interrupter)
                .startWith(Effect.SearchingStarted(query))
        }

        private fun noEffect(): Observable<Effect> {
            return Observable.just(Effect.NoEffect)
        }
    }

    companion object {
        const val DEFAULT_ITEM_COUNT = 30
        /**
         * The pattern accepts 1 to 256 characters, none of them from the excluded set. For
         * example, "a,b" fails on the comma, and an empty tag fails on length.
         */
        const val TAG_PATTERN = "^[^^&=+\\[\\]{};:\\\\|?<>`,]{1,256}\$"
    }
}
