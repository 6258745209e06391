/*
 * Drives a tag-picking screen as an MVICore feature: each Wish goes to Actor, which returns a
 * stream of Effects on the main thread. Reducer folds those Effects into State, and NewsPublisher
 * turns the back and save wishes into one-off News. Searches call the use case and hide tags
 * already chosen, and a relay cancels a search that is still running when a newer one starts.
 * Chosen tags build up in State and are deduplicated by tagName only when the selection is saved.
 */
package com.prilelin.client.features.choosetags

import com.badoo.mvicore.feature.ActorReducerFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.errors.ValidationError
import com.prilelin.client.domain.usecases.SearchActivityTagsUseCase
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Effect
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Effect.ClearErrors
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Effect.ErrorOccurred
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Effect.LoadingStarted
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Effect.NoEffect
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Effect.SearchingStarted
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Effect.TagsChosen
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Effect.TagsShown
import com.prilelin.client.features.choosetags.ChooseTagsFeature.News
import com.prilelin.client.features.choosetags.ChooseTagsFeature.State
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Wish
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Wish.ChooseTag
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Wish.NavigateBack
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Wish.RemoveTag
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Wish.SaveSelection
import com.prilelin.client.features.choosetags.ChooseTagsFeature.Wish.SearchTags
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Wires the three objects below into the feature, with Actor holding the search use case.
 */
class ChooseTagsFeature(
    initialState: State,
    searchTagsUseCase: SearchActivityTagsUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = initialState,
    actor = Actor(searchTagsUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    private companion object {
        /**
         * Used as the default State.perPage, which searchTags passes to the use case with every
         * query.
         */
        @Deprecated(message = "arbitrary number")
        const val DEFAULT_ITEM_COUNT = 30

        /**
         * Anchored so the whole tagName must be 1 to 256 characters, none of them in the excluded
         * set (^ & = + [ ] { } ; : \ | ? < > ` and comma).
         */
        @Deprecated(message = "Magic constant")
        const val TAG_PATTERN = "^[^^&=+\\[\\]{};:\\\\|?<>`,]{1,256}$"
    }

    /**
     * tags holds the latest search results and chosenTags the user's picks, which may repeat a
     * tagName until they are saved.
     */
    data class State(
        val tags: List<TagEntity> = emptyList(),
        val chosenTags: List<TagEntity> = emptyList(),
        val isLoading: Boolean = false,
        val isSearching: Boolean = false,
        val searchQuery: String = "",
        val perPage: Int = DEFAULT_ITEM_COUNT,
        val error: Throwable? = null
    )

    sealed class Wish {
        class SearchTags(val query: String) : Wish()
        class ChooseTag(val tag: TagEntity) : Wish()
        class RemoveTag(val tag: TagEntity): Wish()
        object SaveSelection : Wish()
        object NavigateBack : Wish()
    }

    sealed class Effect {
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class SearchingStarted(val query: String) : Effect()
        class TagsShown(val tags: List<TagEntity>) : Effect()
        class TagsChosen(val tags: List<TagEntity>) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    sealed class News {
        object BackClicked : News()
        class TagsChosen(val tags: List<TagEntity>) : News()
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect) =
            when (effect) {
                // Actor emits NoEffect for back and save, so State stays the same while
                // NewsPublisher still gets an effect to react to.
                NoEffect -> state
                is TagsShown -> state.copy(tags = effect.tags, isSearching = false)
                is TagsChosen -> state.copy(tags = emptyList(), chosenTags = effect.tags, searchQuery = "")
                // TagsChosen also clears the results and the query, so picking or removing a tag
                // resets the search view.
                LoadingStarted -> state.copy(isLoading = true)
                is SearchingStarted -> state.copy(isSearching = true, searchQuery = effect.query)
                is ErrorOccurred -> state.copy(isLoading = false, isSearching = false, error = effect.error)
                // ErrorOccurred sets both loading flags to false so an error never leaves a
                // spinner showing.
                ClearErrors -> state.copy(error = null)
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (wish) {
                NavigateBack -> News.BackClicked
                // Keeps the first tag of each tagName, so chosen [a, b, a2] where a2 shares a's
                // name is published as [a, b].
                SaveSelection -> News.TagsChosen(state.chosenTags.distinctBy(TagEntity::tagName))
                else -> null
            }

    }

    class Actor(private val searchTagsUseCase: SearchActivityTagsUseCase) : (State, Wish) -> Observable<out Effect> {

        // Emits to cancel a search that is still running when a new one starts
        private val interrupter = PublishRelay.create<Unit>()

        /**
         * Errors from any branch, such as the ValidationError from chooseTag, pass through the
         * onError helper with ClearErrors and a mapper to ErrorOccurred.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is ChooseTag -> chooseTag(wish.tag, state)
                is RemoveTag -> removeTag(wish.tag, state)
                is SearchTags -> searchTags(wish.query, state)
                NavigateBack, SaveSelection -> noEffect()
            }
                .onError(ClearErrors) { ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        private fun chooseTag(tag: TagEntity, state: State): Observable<Effect> {
            // A null tagName makes this comparison false, so nameless tags are rejected just like
            // names that fail the pattern.
            if (tag.tagName?.matches(Regex(TAG_PATTERN)) != true) return Observable.error(ValidationError())

            return Observable.just(
                TagsChosen(
                    state.chosenTags.toMutableList().apply { add(tag) }
                )
            )
        }

        /**
         * remove drops only the first element equal to tag, and TagsChosen is emitted even when
         * nothing matched.
         */
        private fun removeTag(tag: TagEntity, state: State): Observable<Effect> {
            return Observable.just(TagsChosen(state.chosenTags.toMutableList().apply { remove(tag) }))
        }

        private fun searchTags(query: String, state: State): Observable<Effect> {
            // Fired before the new search subscribes, so only the earlier search's takeUntil sees
            // it and stops.
            interrupter.accept(Unit)

            // Results are filtered against chosenTags as they stood when the wish arrived; chosen
            // [x] and results [x, y] yield TagsShown([y]).
            return searchTagsUseCase.invoke(query, state.perPage)
                .toObservable()
                .map<Effect> { tags -> TagsShown(tags.filterNot { tag -> state.chosenTags.any { it.tagName == tag.tagName } }) }
                .takeUntil(interrupter)
                .startWith(SearchingStarted(query))
        }

        private fun noEffect(): Observable<Effect> = Observable.just(NoEffect)
    }

}
