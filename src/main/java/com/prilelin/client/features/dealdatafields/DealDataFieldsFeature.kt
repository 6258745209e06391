/*
 * Drives a screen that shows and edits a deal's custom data fields with MVICore: wishes go to the
 * Actor, which calls use cases and emits effects, and the Reducer folds those effects into State.
 * On start the Bootstrapper asks for users and field definitions. The PostProcessor then chains
 * follow-up wishes: definitions loaded lead to loading the deal, the loaded deal leads to building
 * the field list, and every field edit leads to saving the deal through the update use case.
 * NewsPublisher turns close, edit and email wishes into one-shot news for the screen.
 */
package com.prilelin.client.features.dealdatafields

import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealPipelineTabEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.DataLoadingError
import com.prilelin.client.domain.usecases.GetActivityUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetDealFieldsUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealUseCase

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import com.prilelin.client.features.dealdatafields.DealDataFieldsFeature.Wish
import com.prilelin.client.features.dealdatafields.DealDataFieldsFeature.State
import com.prilelin.client.domain.entities.name
import com.prilelin.client.domain.entities.description
import com.prilelin.client.domain.entities.amount
import com.prilelin.client.domain.entities.expectedClose
import com.prilelin.client.domain.entities.lastStage
import com.prilelin.client.domain.entities.allRelatedContacts

/**
 * Wish is both the wish and the action type because wishToAction is the identity, so wishes
 * returned by PostProcessor and Bootstrapper run through the same Actor.
 */
class DealDataFieldsFeature(
    initialState: State,
    getUsersUseCase: GetAllUsersUseCase,
    getDealFieldsUseCase: GetDealFieldsUseCase,
    getActivityUseCase: GetActivityUseCase,
    updateDealUseCase: UpdateNewDealUseCase
) : BaseFeature<Wish, Wish, DealDataFieldsFeature.Effect, DealDataFieldsFeature.State, DealDataFieldsFeature.News>(
    initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    newsPublisher = NewsPublisher,
    postProcessor = PostProcessor,
    actor = Actor(getUsersUseCase, getDealFieldsUseCase, getActivityUseCase, updateDealUseCase),
    reducer = Reducer
) {
    // NewsPublisher is the only source of news, and only three wishes produce it.
    sealed class News {
        class EditFieldsClicked(val activityId: String): News()
        object BackClicked: News()
        class SendEmailClicked(val email: String): News()
    }

    // CloseScreen, EditFields and SendEmail have no Actor branch and only yield NoEffect, so their
    // sole output is news; LoadDeal, UpdateDeal, ShowDealDataFields, HideFieldValues and HideUsers
    // are also issued by PostProcessor.
    sealed class Wish {
        object LoadUsers : Wish()
        object LoadDealFields : Wish()
        object LoadDeal : Wish()
        object UpdateDeal : Wish()
        class ShowDealDataFields(val deal: NewDealEntity) : Wish()
        class ChangeTextField(val fieldId: String, val value: String) : Wish()
        class ShowFieldValues(val fieldId: String) : Wish()
        class ChangeFieldValue(val value: String) : Wish()
        object HideFieldValues : Wish()
        class ShowUsers(val fieldId: String) : Wish()
        class ChangeUserFieldValue(val value: String?) : Wish()
        object HideUsers : Wish()
        object CloseScreen : Wish()
        object EditFields : Wish()
        class SendEmail(val email: String) : Wish()
    }

    // ClearErrors is created only in the Actor's onError call, while ErrorOccurred also comes from
    // loadDeal when the activity holds no deal.
    sealed class Effect {
        object NoEffect : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        class DealFieldsLoaded(
            val fields: List<NewDealPipelineTabEntity>,
            val standardFields: List<NewDealPipelineFieldEntity>
        ) : Effect()
        class DealDataFieldsLoaded(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        object LoadingStarted : Effect()
        class DealLoaded(val deal: NewDealEntity) : Effect()
        class FieldsUpdated(val fields: List<NewDealPipelineFieldEntity>) : Effect()
        class FieldValuesShown(val fieldId: String, val values: List<String>) : Effect()
        object FieldValuesHidden : Effect()
        class UsersShown(val fieldId: String) : Effect()
        object UsersHidden : Effect()
        object ClearErrors : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
    }

    // deal stays null until LoadDeal succeeds; dealFields holds pipeline tabs from every pipeline,
    // and fields holds only the flattened fields for the deal's own pipeline. selectedFieldId is
    // shared by the value picker and the user picker.
    data class State(
        val activityId: String,
        val deal: NewDealEntity? = null,
        val users: List<UserEntity> = emptyList(),
        val dealFields: List<NewDealPipelineTabEntity> = emptyList(),
        val standardFields: List<NewDealPipelineFieldEntity> = emptyList(),
        val fields: List<NewDealPipelineFieldEntity> = emptyList(),
        val selectedFieldId: String? = null,
        val selectedFieldValues: List<String> = emptyList(),
        val fieldValuesVisible: Boolean = false,
        val usersVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // The two wishes run in this order; LoadDeal is not started here because it must wait for
    // DealFieldsLoaded to put standardFields into state.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.fromArray(Wish.LoadUsers, Wish.LoadDealFields)
    }

    // News depends only on the wish, so it is published whatever effect the Actor emitted, which
    // for these three wishes is NoEffect.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when (wish) {
            is Wish.CloseScreen -> News.BackClicked
            is Wish.EditFields -> News.EditFieldsClicked(state.activityId)
            is Wish.SendEmail -> News.SendEmailClicked(wish.email)
            else -> null
        }
    }

    // The effect is matched before the wish, so a FieldsUpdated effect yields UpdateDeal even when
    // the wish was ChangeFieldValue or ChangeUserFieldValue; the wish branch applies only to other
    // effects produced by those wishes.
    object PostProcessor : (Wish, Effect, State) -> Wish? {
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? = when (effect) {
            is Effect.DealFieldsLoaded -> Wish.LoadDeal
            is Effect.DealLoaded -> Wish.ShowDealDataFields(effect.deal)
            is Effect.FieldsUpdated -> Wish.UpdateDeal
            else -> when (wish) {
                is Wish.ChangeFieldValue -> Wish.HideFieldValues
                is Wish.ChangeUserFieldValue -> Wish.HideUsers
                else -> null
            }
        }
    }

    // isLoading is set by LoadingStarted and cleared only by DealDataFieldsLoaded or
    // ErrorOccurred, so it stays true through DealFieldsLoaded and DealLoaded until the field list
    // is built.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            Effect.NoEffect -> state
            Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.UsersLoaded -> state.copy(users = effect.users)
            is Effect.DealFieldsLoaded -> state.copy(dealFields = effect.fields, standardFields = effect.standardFields)
            is Effect.DealDataFieldsLoaded -> state.copy(fields = effect.fields, isLoading = false)
            is Effect.DealLoaded -> state.copy(deal = effect.deal)
            is Effect.FieldsUpdated -> state.copy(
                fields = effect.fields,
                selectedFieldId = null,
                selectedFieldValues = emptyList(),
                fieldValuesVisible = false,
                usersVisible = false
            )
            is Effect.FieldValuesShown -> state.copy(
                selectedFieldId = effect.fieldId,
                selectedFieldValues = effect.values,
                fieldValuesVisible = true
            )
            // Hiding the picker clears the selection as well, so a later ChangeFieldValue finds no
            // selected field.
            Effect.FieldValuesHidden -> state.copy(
                selectedFieldId = null,
                selectedFieldValues = emptyList(),
                fieldValuesVisible = false
            )
            is Effect.UsersShown -> state.copy(selectedFieldId = effect.fieldId, usersVisible = true)
            // selectedFieldValues is left as it was because the user picker never sets it.
            Effect.UsersHidden -> state.copy(selectedFieldId = null, usersVisible = false)
            is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
            // Only the error is cleared; isLoading keeps its value.
            Effect.ClearErrors -> state.copy(error = null)
        }
    }

    // The suppression covers the nested lambdas below that reuse the names field and memberField.
    @Suppress("NAME_SHADOWING")
    class Actor(
        private val getUsersUseCase: GetAllUsersUseCase,
        private val getDealFieldsUseCase: GetDealFieldsUseCase,
        private val getActivityUseCase: GetActivityUseCase,
        private val updateDealUseCase: UpdateNewDealUseCase
    ) : (State, Wish) -> Observable<out Effect> {
        /**
         * Each changeTextField call emits on this relay before building its stream, and takeUntil
         * on the relay ends any earlier text-change stream that is still running.
         */
        private val interrupter: PublishRelay<Unit> = PublishRelay.create()

        /**
         * Every branch gets the same onError wrapping and is observed on the Android main thread,
         * so effects reach the Reducer there; wishes without a branch emit only NoEffect.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> = when (wish) {
            is Wish.LoadUsers -> loadUsers()
            is Wish.LoadDealFields -> loadDealFields()
            is Wish.LoadDeal -> loadDeal(state)
            is Wish.UpdateDeal -> updateDeal(state)
            is Wish.ShowDealDataFields -> showDealDataFields(wish.deal, state)
            is Wish.ChangeTextField -> changeTextField(wish.fieldId, wish.value, state)
            is Wish.ShowFieldValues -> showFieldValues(wish.fieldId, state)
            is Wish.ChangeFieldValue -> changeFieldValue(wish.value, state)
            is Wish.HideFieldValues -> hideFieldValues()
            is Wish.ShowUsers -> showUsers(wish.fieldId)
            is Wish.ChangeUserFieldValue -> changeUserFieldValue(wish.value, state)
            is Wish.HideUsers -> hideUsers()
            else -> noEffect()
        }.onError(Effect.ClearErrors) { error ->
            Effect.ErrorOccurred(error)
        }.observeOn(AndroidSchedulers.mainThread())

        /**
         * startWith makes the stream emit NoEffect at once, before the users arrive.
         */
        private fun loadUsers(): Observable<Effect> = getUsersUseCase()
            .map<Effect> { Effect.UsersLoaded(it) }
            .startWith(Effect.NoEffect)

        /**
         * Tabs from all pipelines are merged into one list; for example, pipelines with 2 and 3
         * tabs give 5 entries in dealFields.
         */
        private fun loadDealFields(): Observable<Effect> = getDealFieldsUseCase().toObservable().map<Effect> {
            Effect.DealFieldsLoaded(
                fields = it.pipelinesTabs.map { it.tabs }.flatten(),
                standardFields = it.standardFields
            )
        }.startWith(Effect.LoadingStarted)

        /**
         * A missing newDeal is reported as an ErrorOccurred item, not as a stream error. The deal
         * is copied with the standardFields already in state, which is why this must run after
         * DealFieldsLoaded.
         */
        private fun loadDeal(state: State): Observable<Effect> = getActivityUseCase(state.activityId)
            .toObservable()
            .map { item ->
                item.details.newDeal
                    ?.let { Effect.DealLoaded(it.copy(standardFields = state.standardFields)) }
                    ?: Effect.ErrorOccurred(DataLoadingError())
            }
            .startWith(Effect.LoadingStarted)

        /**
         * Without a loaded deal nothing is sent. Empty description and amount go as null, and a
         * missing expectedClose goes as "".
         */
        private fun updateDeal(state: State): Observable<Effect> =
            state.deal?.let { deal ->
                updateDealUseCase(
                    dealId = deal.dealId,
                    name = deal.name,
                    description = deal.description.takeUnless { it.isNullOrEmpty() },
                    probability = deal.getProbabilityPercentsOrDefault(),
                    amount = deal.amount.takeUnless { it.isNullOrEmpty() },
                    closeDate = deal.expectedClose ?: "",
                    privacy = deal.privacy,
                    ownerId = deal.owner?.userId,
                    pipelineId = deal.stageTransitions.pipelineId,
                    stageId = deal.lastStage?.stageId,
                    relatedContacts = deal.allRelatedContacts,
                    tags = deal.tags,
                    fields = state.fields
                )
                    .toObservable()
                    .map<Effect> { Effect.NoEffect }
            } ?: noEffect()

        /**
         * Builds the visible field list from the tabs of the deal's pipeline, visiting each
         * member's group fields and then its single field. The field entities from
         * state.dealFields are changed in place, and the deal's stored entries are appended to
         * each field's current value.
         */
        private fun showDealDataFields(deal: NewDealEntity, state: State): Observable<Effect> =
            Observable.just(Effect.DealDataFieldsLoaded(
                ArrayList<NewDealPipelineFieldEntity>().also {
                    // Tabs of other pipelines are skipped, so a deal whose pipelineId matches no
                    // tab gets an empty list.
                    state.dealFields.filter { it.pipelineId == deal.stageTransitions.pipelineId }
                        .map { tab -> tab.members }
                        .flatten()
                        .forEach { member ->
                            member.group
                                ?.fields
                                ?.forEach { memberField -> memberField.field?.apply {
                                        // Inside apply, value is the field's own current list, so
                                        // each entry extends it. For example, a null value with
                                        // stored entries "a" and null becomes ["a"] and then ["a",
                                        // ""].
                                        deal.fields[fieldId]?.forEach { field -> memberField.field?.value =
                                            value?.toMutableList()?.apply { add(field.value ?: "") } ?: listOf(field.value ?: "")
                                        }
                                        // A field with no stored entries gets one empty string, so
                                        // every listed field holds a non-null value.
                                        if (memberField.field?.value == null) memberField.field?.value = listOf("")
                                        // Group fields are added in the order they are visited,
                                        // ahead of the member's single field.
                                        memberField.field?.let { memberField -> it.add(memberField) }
                                    }
                                }
                            // A member holding a single field is merged the same way as group
                            // fields.
                            member.field?.field?.apply {
                                deal.fields[fieldId]?.forEach { field -> member.field?.field?.value =
                                    value?.toMutableList()?.apply { add(field.value ?: "") } ?: listOf(field.value ?: "")
                                }
                                if (member.field?.field?.value == null) member.field?.field?.value = listOf("")
                                member.field?.field?.let { field -> it.add(field) }
                            }
                        }
                }
            ))

        /**
         * Only the field whose fieldId matches is changed; the others are passed through
         * unchanged. startWith emits NoEffect first.
         */
        private fun changeTextField(fieldId: String, value: String, state: State): Observable<Effect> = interrupter.accept(Unit).let {
            Observable.just<Effect>(
                Effect.FieldsUpdated(
                    state.fields.map { field -> field.apply {
                        // Entities are changed in place and the same instances are returned.
                        // Setting isRemoved to false marks the field as present again once it has a
                        // value.
                        if (field.fieldId == fieldId) {
                            // The whole list is replaced by one entry, so ["a", "b"] becomes ["x"]
                            // after typing "x".
                            field.value = listOf(value)
                            field.isRemoved = false
                        }
                    } }
                )
            )
                .takeUntil(interrupter)
                .startWith(Effect.NoEffect)
        }

        /**
         * Options come from the field type's value list; an unknown field or a field without a
         * type gives an empty list, but the picker is still marked visible.
         */
        private fun showFieldValues(fieldId: String, state: State): Observable<Effect> = Observable.just(
            Effect.FieldValuesShown(
                fieldId,
                state.fields.find { it.fieldId == fieldId }?.fieldType?.values?.values?.map { it.value } ?: emptyList()
            )
        )

        /**
         * The target is the field chosen by the last ShowFieldValues call, read from
         * state.selectedFieldId rather than passed in.
         */
        private fun changeFieldValue(value: String, state: State): Observable<Effect> = Observable.just(
            Effect.FieldsUpdated(
                state.fields.map { field -> field.apply {
                    if (field.fieldId == state.selectedFieldId) {
                        field.value = listOf(value)
                        field.isRemoved = false
                    }
                } }
            )
        )

        private fun hideFieldValues(): Observable<Effect> = Observable.just(Effect.FieldValuesHidden)

        private fun showUsers(fieldId: String): Observable<Effect> = Observable.just(Effect.UsersShown(fieldId))

        /**
         * The target is the field chosen by the last ShowUsers call.
         */
        private fun changeUserFieldValue(value: String?, state: State): Observable<Effect> = Observable.just(
            Effect.FieldsUpdated(
                state.fields.map { field -> field.apply {
                    if (field.fieldId == state.selectedFieldId) {
                        // Choosing no user stores a single empty string, not an empty list.
                        field.value = listOf(value ?: "")
                        field.isRemoved = false
                    }
                } }
            )
        )

        private fun hideUsers(): Observable<Effect> = Observable.just(Effect.UsersHidden)

        /**
         * Used for wishes with no Actor branch and by updateDeal when no deal is loaded.
         */
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }
}
