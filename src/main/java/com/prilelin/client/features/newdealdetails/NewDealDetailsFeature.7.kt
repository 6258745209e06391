package com.prilelin.client.features.newdealdetails

import com.badoo.mvicore.feature.BaseFeature
import com.jakewharton.rxrelay2.PublishRelay
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.features.newdealdetails.NewDealDetailsFeature.Effect.*
import com.prilelin.client.features.newdealdetails.NewDealDetailsFeature.Wish.*
import io.reactivex.Observable
import io.reactivex.Observable.fromArray
import io.reactivex.Observable.just
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * Wishes double as actions through the identity wishToAction, so the actor receives every wish
 * unchanged.
 */
class NewDealDetailsFeature : BaseFeature<NewDealDetailsFeature.Wish, NewDealDetailsFeature.Wish, NewDealDetailsFeature.Effect, NewDealDetailsFeature.State, NewDealDetailsFeature.News>(
        initialState = State(),
        bootstrapper = Bootstrapper,
        wishToAction = { it },
        actor = Actor(),
        reducer = Reducer()
) {

    private companion object

    class Actor : Function2<State, Wish, Observable<out Effect>> {

        private val interrupter = PublishRelay.create<Unit>()

        override fun invoke(state: State, wish: Wish): Observable<Effect> =
                when (wish) {
                    is LoadUsers -> loadUsers(state)
                    is LoadPipelines -> loadPipelines(state)
                    is LoadDealFields -> loadDealFields(state)
                    is LoadActivityTypes -> loadActivityTypes(state)
                    is LoadCalendars -> loadCalendars(state)

                    is ChangeTextField -> changeTextField(wish.fieldId, wish.value, state)

                    is ShowFieldValues -> showFieldValues(wish.fieldId, state)
                    is ChangeFieldValue -> changeFieldValue(wish.value, state)
                    is HideFieldValues -> hideFieldValues()

                    is ShowUsers -> showUsers(wish.fieldId)
                    is ChangeUserFieldValue -> changeUserFieldValue(wish.userId, state)
                    is HideUsers -> hideUsers()

                    is ShowPrivacyTypes -> showPrivacyTypes()
                    is ChangePrivacy -> changePrivacy(wish.privacyType)
                    is HidePrivacyTypes -> hidePrivacyTypes()

                    is ShowOwners -> showOwners()
                    is ChangeOwner -> changeOwner(wish.dataOwner)
                    is HideOwners -> hideOwners()

                    else -> noEffect()
                }

        /**
         * Besides the cancel, NoEffect is emitted first, then one FieldsUpdated unless a later
         * text change interrupts it.
         */
        private fun changeTextField(fieldId: String, value: String, state: State): Observable<Effect> {
            // Cancel a still pending text update before emitting the new one
            interrupter.accept(Unit)
            // The matching field object itself is updated, and the emitted list holds the same
            // instances as state.dataFields. Editing a field also clears its removed flag.
            val data = state.dataFields.map { field ->
                if (field.fieldId == fieldId) {
                    field.value = listOf(value)
                    field.isRemoved = false
                }
                field
            }
            return just<Effect>(FieldsUpdated(data))
                    .takeUntil(interrupter)
                    .startWith(NoEffect)
        }

        private fun showFieldValues(fieldId: String, state: State): Observable<Effect> {
            // An unknown field id still emits FieldValuesShown, with no values.
            val field = state.dataFields.find { it.fieldId == fieldId } ?: return just(FieldValuesShown(fieldId, emptyList()))
            // A field type without a value list also yields an empty list.
            val values = field.fieldType?.values?.values?.map { it.value } ?: emptyList()
            return just(FieldValuesShown(fieldId, values))
        }

        private fun changeFieldValue(value: String, state: State): Observable<Effect> {
            // The target comes from state.selectedFieldId, not from the wish. If no field matches,
            // the list is emitted unchanged.
            val fieldId = state.selectedFieldId
            val fields = state.dataFields.map { field ->
                if (field.fieldId == fieldId) {
                    field.value = listOf(value)
                    field.isRemoved = false
                }
                field
            }
            return just(FieldsUpdated(fields))
        }

        private fun hideFieldValues(): Observable<Effect> {
            return just(FieldValuesHidden)
        }

        private fun showUsers(fieldId: String): Observable<Effect> {
            return just(UsersShown(fieldId))
        }

        private fun changeUserFieldValue(value: String?, state: State): Observable<Effect> {
            val fields = state.dataFields.map { field ->
                if (field.fieldId == state.selectedFieldId) {
                    // A null user id is stored as a single empty string, not an empty list. The
                    // removed flag is left as it was here.
                    field.value = listOf(value ?: "")
                }
                field
            }
            return just(FieldsUpdated(fields))
        }

        private fun hideUsers(): Observable<Effect> {
            return just(UsersHidden)
        }

        private fun showPrivacyTypes(): Observable<Effect> {
            return just(PrivacyTypesShown)
        }

        private fun changePrivacy(privacy: PrivacyType): Observable<Effect> {
            return just(PrivacyChanged(privacy))
        }

        private fun hidePrivacyTypes(): Observable<Effect> {
            return just(PrivacyTypesHidden)
        }

        private fun showOwners(): Observable<Effect> {
            return just(OwnersShown)
        }

        private fun changeOwner(user: UserEntity): Observable<Effect> {
            return just(OwnerChanged(user))
        }

        private fun hideOwners(): Observable<Effect> {
            return just(OwnersHidden)
        }

        private fun noEffect(): Observable<Effect> = just(NoEffect)
    }

    object Bootstrapper : Function0<Observable<out Wish>> {
        /**
         * These load wishes are emitted once at start, in this order.
         */
        override fun invoke(): Observable<Wish> = fromArray(
                LoadUsers,
                LoadPipelines,
                LoadDealFields,
                LoadCalendars,
                LoadActivityTypes
        )
    }
}
