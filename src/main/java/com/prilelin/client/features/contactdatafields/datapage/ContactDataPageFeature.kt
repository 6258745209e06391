/*
 * Each wish goes to Actor, which returns a stream of effects observed on the main thread. Reducer
 * folds each effect into State, and NewsPublisher turns the wish and effect pair into news for the
 * bindings. Web address, location and phone actions run as use cases inside the actor. E-mail and
 * company wishes only produce news. Editing a field sends just that field through
 * UpdateContactUseCase, and on success replaces it in State.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.Manifest
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.usecases.CallPhoneNumberUseCase
import com.prilelin.client.domain.usecases.ShowLocationUseCase
import com.prilelin.client.domain.usecases.ShowWebUrlUseCase
import com.prilelin.client.domain.usecases.UpdateContactUseCase
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageFeature.Effect
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageFeature.News
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageFeature.State
import com.prilelin.client.features.contactdatafields.datapage.ContactDataPageFeature.Wish
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * One tab of the contact's data fields: shows the fields, opens their values (e-mail, phone,
 * address, web address, company) and saves a changed checkbox or choice field.
 */
class ContactDataPageFeature(
    state: State,
    updateContactUseCase: UpdateContactUseCase,
    callPhoneNumberUseCase: CallPhoneNumberUseCase,
    showLocationUseCase: ShowLocationUseCase,
    showWebUrlUseCase: ShowWebUrlUseCase,
    permission: RxPermission
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = state,
    actor = Actor(updateContactUseCase, callPhoneNumberUseCase, showLocationUseCase, showWebUrlUseCase, permission),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * showAdditionalFields - the personal and company info tabs also show the contact's header.
     * selectedFieldId - the choice field whose values are open.
     */
    data class State(
        val contact: ContactEntity,
        val fields: List<DataFieldMemberEntity>,
        val users: List<UserEntity>,
        val showAdditionalFields: Boolean,
        val selectedFieldId: String? = null,
        val selectedFieldValue: String? = null,
        val fieldValuesVisible: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * The value-list wishes drive a picker: ShowFieldValues opens it for a field,
     * ChangeSelectedFieldValue saves a pick, and HideFieldValues closes it.
     */
    sealed class Wish {
        class SendEmail(val email: String) : Wish()
        class CallPhoneNumber(val phoneNumber: String) : Wish()
        class ShowWebUrl(val webUrl: String) : Wish()
        class ShowLocation(val location: String) : Wish()
        class ShowCompany(val contactId: String) : Wish()
        class ChangeFieldValue(val fieldId: String, val value: String) : Wish()
        class ShowFieldValues(val fieldId: String, val value: String?) : Wish()
        class ChangeSelectedFieldValue(val value: String) : Wish()
        object HideFieldValues : Wish()
    }

    /**
     * NoEffect is emitted so that wishes with no state change still pass through NewsPublisher.
     */
    sealed class Effect {
        object NoEffect : Effect()
        class PhoneNumberCalled(val phoneNumber: String) : Effect()
        class FieldValuesShown(val fieldId: String, val value: String?) : Effect()
        object FieldValuesHidden : Effect()
        class ContactUpdated(val contact: ContactEntity, val fields: List<DataFieldMemberEntity>) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    /**
     * Output read by the bindings: the first three become navigation events, and ContactUpdated
     * goes to the shared bus.
     */
    sealed class News {
        class SendEmailClicked(val email: String) : News()
        class LogCallClicked(val contact: ContactEntity, val phoneNumber: String) : News()
        class ShowCompanyClicked(val contactId: String) : News()
        class ContactUpdated(val contact: ContactEntity) : News()
    }

    class Actor(
        private val updateContactUseCase: UpdateContactUseCase,
        private val callPhoneNumberUseCase: CallPhoneNumberUseCase,
        private val showLocationUseCase: ShowLocationUseCase,
        private val showWebUrlUseCase: ShowWebUrlUseCase,
        private val permission: RxPermission
    ) : (State, Wish) -> Observable<Effect> {

        /**
         * The when picks one stream per wish. SendEmail and ShowCompany only emit NoEffect, which
         * NewsPublisher turns into news by matching the wish. For ChangeSelectedFieldValue,
         * FieldValuesHidden is emitted first, so the list closes before the update returns. For
         * example, picking "Red" with selectedFieldId "f1" gives FieldValuesHidden and then
         * ContactUpdated with f1 set to ["Red"]. With no selected field, only NoEffect is emitted.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is Wish.SendEmail, is Wish.ShowCompany -> noEffect()
                is Wish.CallPhoneNumber -> callPhoneNumber(wish.phoneNumber)
                is Wish.ShowWebUrl -> showWebUrlUseCase(wish.webUrl).andThen(noEffect())
                is Wish.ShowLocation -> showLocationUseCase(wish.location).andThen(noEffect())
                is Wish.ChangeFieldValue -> changeFieldValue(state, wish.fieldId, wish.value)
                is Wish.ShowFieldValues -> Observable.just<Effect>(Effect.FieldValuesShown(wish.fieldId, wish.value))
                is Wish.ChangeSelectedFieldValue -> state.selectedFieldId
                    ?.let { fieldId -> changeFieldValue(state, fieldId, wish.value).startWith(Effect.FieldValuesHidden) }
                    ?: noEffect()
                Wish.HideFieldValues -> Observable.just<Effect>(Effect.FieldValuesHidden)
            }
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        // The call is placed only with the CALL_PHONE permission; a denial becomes
        // CallPhonePermissionRequiredError.
        private fun callPhoneNumber(phoneNumber: String): Observable<Effect> {
            // PhoneNumberCalled follows only after the use case completes, and it is the effect
            // that yields LogCallClicked news.
            val call = callPhoneNumberUseCase(phoneNumber).andThen(Observable.just<Effect>(Effect.PhoneNumberCalled(phoneNumber)))
            return if (permission.isGranted(Manifest.permission.CALL_PHONE)) {
                call
            } else {
                // it.name() is the permission that was requested; it is checked again after the
                // request, so a denial ends the stream with the error and no call is made.
                permission.request(Manifest.permission.CALL_PHONE)
                    .flatMapObservable { if (permission.isGranted(it.name())) call else Observable.error(CallPhonePermissionRequiredError()) }
            }
        }

        // Only the changed field is sent; the page keeps the others as they are.
        private fun changeFieldValue(state: State, fieldId: String, value: String): Observable<Effect> {
            // An unknown field id gives NoEffect and sends no request.
            val field = state.fields.firstOrNull { it.fieldId == fieldId } ?: return noEffect()
            // An empty string clears the field: "" becomes an empty list and "x" becomes ["x"].
            val changed = field.copy(value = if (value.isEmpty()) emptyList() else listOf(value))
            // The fields list is rebuilt from the state seen when the wish arrived, with only the
            // changed field swapped in; the contact returned by the use case replaces
            // state.contact.
            return updateContactUseCase(state.contact.id, listOf(changed))
                .toObservable()
                .map<Effect> { contact ->
                    Effect.ContactUpdated(contact, state.fields.map { if (it.fieldId == fieldId) changed else it })
                }
        }

        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    /**
     * Applies each effect to the state; only FieldValuesShown, FieldValuesHidden, ContactUpdated
     * and the two error effects change it.
     */
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect, is Effect.PhoneNumberCalled -> state
                is Effect.FieldValuesShown -> state.copy(
                    selectedFieldId = effect.fieldId,
                    selectedFieldValue = effect.value,
                    fieldValuesVisible = true
                )
                // selectedFieldId and selectedFieldValue are kept, so a later
                // ChangeSelectedFieldValue still knows which field to update.
                Effect.FieldValuesHidden -> state.copy(fieldValuesVisible = false)
                is Effect.ContactUpdated -> state.copy(contact = effect.contact, fields = effect.fields)
                is Effect.ErrorOccurred -> state.copy(error = effect.error)
                // Only the error is reset; the other fields stay as they are.
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    /**
     * The checks run in order, wish types first, so SendEmail and ShowCompany give news whatever
     * their effect is. Every other effect, including the errors and FieldValuesHidden, gives null,
     * which produces no news.
     */
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                wish is Wish.SendEmail -> News.SendEmailClicked(wish.email)
                wish is Wish.ShowCompany -> News.ShowCompanyClicked(wish.contactId)
                // PhoneNumberCalled is emitted only after a permitted call completes, so a denied
                // or failed call is never logged.
                effect is Effect.PhoneNumberCalled -> News.LogCallClicked(state.contact, effect.phoneNumber)
                // Sent for each successful field save, from either a checkbox change or a pick
                // from a value list.
                effect is Effect.ContactUpdated -> News.ContactUpdated(effect.contact)
                else -> null
            }
    }
}
