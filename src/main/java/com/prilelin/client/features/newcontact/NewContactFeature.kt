/*
 * Drives the screen that creates a new contact from scanned data, built on the MVICore BaseFeature
 * pipeline. At start the Bootstrapper emits two wishes. Each wish goes unchanged to the Actor,
 * which calls use cases and returns a stream of effects. The Reducer folds each effect into an
 * immutable State, and the NewsPublisher turns some wish and effect pairs into one-off News for
 * the view. Two internal top-level helpers handle the phone-call permission flow and the avatar
 * upload; they are generic over the effect type, and the caller passes in the effects to emit.
 */
package com.prilelin.client.features.newcontact

import android.Manifest
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.errors.CallPhonePermissionRequiredError
import com.prilelin.client.domain.usecases.CallPhoneNumberUseCase
import com.prilelin.client.domain.usecases.CreateCardScanningContactUseCase
import com.prilelin.client.domain.usecases.CreateContactUseCase
import com.prilelin.client.domain.usecases.GetContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.GetContactsFieldsUseCase
import com.prilelin.client.domain.usecases.MergeContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.ShowLocationUseCase
import com.prilelin.client.domain.usecases.ShowSocialNetworkUseCase
import com.prilelin.client.domain.usecases.UpdateContactAvatarUseCase
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * wishToAction is the identity, so Wish also serves as the action type, and the Actor and
 * NewsPublisher receive the original wish.
 */
class NewContactFeature(
    initialState: State,
    getContactsFieldsUseCase: GetContactsFieldsUseCase,
    getContactDuplicatesUseCase: GetContactDuplicatesUseCase,
    showSocialNetworkUseCase: ShowSocialNetworkUseCase,
    callPhoneNumberUseCase: CallPhoneNumberUseCase,
    showLocationUseCase: ShowLocationUseCase,
    updateContactAvatarUseCase: UpdateContactAvatarUseCase,
    createContactUseCase: CreateContactUseCase,
    createCardScanningContactUseCase: CreateCardScanningContactUseCase,
    mergeContactDuplicatesUseCase: MergeContactDuplicatesUseCase,
    rxPermission: RxPermission
) : BaseFeature<NewContactFeature.Wish, NewContactFeature.Wish, NewContactFeature.Effect,
    NewContactFeature.State, NewContactFeature.News>(
    initialState = initialState,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    newsPublisher = NewsPublisher,
    actor = Actor(
        getContactsFieldsUseCase,
        getContactDuplicatesUseCase,
        showSocialNetworkUseCase,
        callPhoneNumberUseCase,
        showLocationUseCase,
        updateContactAvatarUseCase,
        createContactUseCase,
        createCardScanningContactUseCase,
        mergeContactDuplicatesUseCase,
        rxPermission
    ),
    reducer = Reducer
) {
    // NavigateBack, EditContact and SendEmail reach the Actor only as NoEffect; their visible
    // result comes from the NewsPublisher, which checks the wish.
    sealed class Wish {
        object LoadContactsFields : Wish()
        object LoadContactDuplicates : Wish()
        object NavigateBack : Wish()
        object EditContact : Wish()
        object AddContact : Wish()
        /**
         * Each DataFieldMemberEntity carries a list of values, but updateContactProfile keeps only
         * the first value of each.
         */
        data class UpdateContactProfile(val contactFields: List<DataFieldMemberEntity>, val avatar: AttachmentEntity?) : Wish()
        data class ShowSocialProfile(val profileUrl: String, val type: SocialNetworksType) : Wish()
        data class AcceptSocialProfile(val socialProfile: Pair<SocialNetworksType, SocialProfileEntity>) : Wish()
        data class DeclineSocialProfile(val socialProfile: Pair<SocialNetworksType, SocialProfileEntity>) : Wish()
        data class SendEmail(val email: String) : Wish()
        data class CallPhoneNumber(val phoneNumber: String) : Wish()
        data class ShowLocation(val location: String) : Wish()
        data class ChooseDuplicate(val contact: ContactEntity) : Wish()
        object HideContactDuplicates : Wish()
    }

    // isLoading starts true and goes false only on ContactDuplicatesShown, ContactCreated or
    // ErrorOccurred. scanDataId is passed to both contact-creating use cases.
    data class State(
        val scanDataId: String,
        val contact: ContactEntity,
        val avatar: AttachmentEntity? = null,
        val fields: List<ContactTabEntity> = emptyList(),
        val suggestedSocialProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>> = emptyList(),
        val contactDuplicates: List<ContactEntity> = emptyList(),
        val contactDuplicatesVisible: Boolean = false,
        val isLoading: Boolean = true,
        val error: Throwable? = null
    )

    // NoEffect leaves the state untouched, but it still passes through the NewsPublisher, so a
    // wish that yields only NoEffect can still publish News.
    sealed class Effect {
        data class ContactsFieldsLoaded(val fields: List<ContactTabEntity>) : Effect()
        data class SuggestedSocialNetworkProfilesAccepted(val socialProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>) : Effect()
        data class SuggestedSocialNetworkProfilesDeclined(val socialProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>) : Effect()
        data class ContactCreated(val contact: ContactEntity) : Effect()
        data class ContactProfileUpdated(val contact: ContactEntity, val avatar: AttachmentEntity?) : Effect()
        data class ErrorOccurred(val error: Throwable): Effect()
        data class PhoneNumberCalled(val phoneNumber: String): Effect()
        data class ContactDuplicatesShown(val duplicates: List<ContactEntity>) : Effect()
        object ContactDuplicatesHidden : Effect()
        object LoadingStarted : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    sealed class News {
        object BackClicked : News()
        data class ContactShown(val contact: ContactEntity) : News()
        data class EditContactShown(val contact: ContactEntity) : News()
        data class SendEmailClicked(val email: String) : News()
        data class LogCallClicked(val phoneNumber: String) : News()
        data class ContactCreated(val contact: ContactEntity) : News()
    }

    // The wishes are emitted in this order. Loading the fields does not clear isLoading; the
    // duplicates result does.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.fromArray(
            Wish.LoadContactsFields,
            Wish.LoadContactDuplicates
        )
    }

    // Maps each wish to an effect stream using the injected use cases.
    class Actor(
        private val getContactsFieldsUseCase: GetContactsFieldsUseCase,
        private val getContactDuplicatesUseCase: GetContactDuplicatesUseCase,
        private val showSocialNetworkUseCase: ShowSocialNetworkUseCase,
        private val callPhoneNumberUseCase: CallPhoneNumberUseCase,
        private val showLocationUseCase: ShowLocationUseCase,
        private val updateContactAvatarUseCase: UpdateContactAvatarUseCase,
        private val createContactUseCase: CreateContactUseCase,
        private val createCardScanningContactUseCase: CreateCardScanningContactUseCase,
        private val mergeContactDuplicatesUseCase: MergeContactDuplicatesUseCase,
        private val rxPermission: RxPermission
    ) : (State, Wish) -> Observable<out Effect> {
        /**
         * Every branch's stream goes to the project's onError helper together with ClearErrors and
         * a mapper that wraps a Throwable into ErrorOccurred. The result is observed on the
         * Android main thread, so effects reach the reducer there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // NoEffect is emitted here so that the NewsPublisher gets an effect to pair with
                // this wish.
                Wish.NavigateBack -> noEffect()
                Wish.EditContact -> noEffect()
                Wish.AddContact -> createContact(state)
                Wish.LoadContactDuplicates -> loadContactDuplicates(state)
                Wish.LoadContactsFields -> loadContactsFields()
                is Wish.ShowSocialProfile -> showSocialProfile(wish.profileUrl, wish.type)
                is Wish.AcceptSocialProfile -> noEffect()
                is Wish.DeclineSocialProfile -> noEffect()
                is Wish.SendEmail -> noEffect()
                is Wish.CallPhoneNumber -> callPhoneNumber(wish.phoneNumber)
                is Wish.ShowLocation -> showLocation(wish.location)
                is Wish.ChooseDuplicate -> createScannedContact(state, wish.contact)
                // Only the visibility flag changes; the loaded duplicates stay in the state.
                Wish.HideContactDuplicates -> hideContactDuplicates()
                is Wish.UpdateContactProfile -> updateContactProfile(state, wish)
            }.onError(Effect.ClearErrors) { error ->
                Effect.ErrorOccurred(error)
            }.observeOn(AndroidSchedulers.mainThread())

        /**
         * The record type is passed as a string together with the contact's field map.
         * LoadingStarted is emitted first, and ContactDuplicatesShown then clears isLoading.
         */
        private fun loadContactDuplicates(state: State): Observable<Effect> =
            getContactDuplicatesUseCase(state.contact.recordType.toString(), state.contact.fields)
                .toObservable()
                .map { duplicates -> Effect.ContactDuplicatesShown(duplicates) as Effect }
                .startWith(Effect.LoadingStarted)

        /**
         * Starts with NoEffect rather than LoadingStarted, so fetching the field layout never
         * changes isLoading.
         */
        private fun loadContactsFields(): Observable<Effect> =
            getContactsFieldsUseCase()
                .toObservable()
                .map { Effect.ContactsFieldsLoaded(it) as Effect }
                .startWith(Effect.NoEffect)

        /**
         * Emits NoEffect at once and again after the use case completes, so a successful call
         * yields two unchanged states.
         */
        private fun showSocialProfile(profileUrl: String, type: SocialNetworksType): Observable<Effect> =
            showSocialNetworkUseCase(profileUrl, type)
                .andThen(Observable.just<Effect>(Effect.NoEffect))
                .startWith(Effect.NoEffect)

        /**
         * The helper also handles the CALL_PHONE permission. PhoneNumberCalled is emitted only
         * after the call use case completes.
         */
        private fun callPhoneNumber(phoneNumber: String): Observable<Effect> =
            callPhoneNumber(rxPermission, callPhoneNumberUseCase, phoneNumber, Effect.PhoneNumberCalled(phoneNumber), Effect.NoEffect)

        private fun showLocation(location: String): Observable<Effect> =
            showLocationUseCase(location)
                .andThen(Observable.just<Effect>(Effect.NoEffect))
                .startWith(Effect.NoEffect)

        /**
         * The tabs are first filled from the contact. Only tabs whose contactTypes include the
         * contact's recordType are kept, and their fields are flattened into one list. For
         * example, with recordType PERSON, tab A [PERSON] is kept and tab B [] is dropped. The
         * created contact then goes through the avatar step before ContactCreated.
         */
        private fun createContact(state: State): Observable<Effect> =
            createContactUseCase(state.contact.recordType, mapContactFields(state.fields, state.contact).filter { field -> field.contactTypes.isNotEmpty() && field.contactTypes.any { it == state.contact.recordType } }.map { it.getFields() }.flatten(), state.scanDataId)
            .flatMapObservable { contact -> updateContactAvatar(contact, state) }
            .startWith(Effect.LoadingStarted)

        /**
         * The scanned contact is created from the same filtered field list as createContact. Its
         * id is then merged into the chosen duplicate, and the merged contact returned by the use
         * case becomes ContactCreated. No avatar update runs on this path.
         */
        private fun createScannedContact(state: State, contact: ContactEntity): Observable<Effect> =
            createCardScanningContactUseCase(state.scanDataId, mapContactFields(state.fields, state.contact).filter { field -> field.contactTypes.isNotEmpty() && field.contactTypes.any { it == state.contact.recordType } }.map { it.getFields() }.flatten())
                .flatMapObservable { scannedContact -> mergeContactDuplicatesUseCase(contact.id, listOf(scannedContact.id)).toObservable() }
                .map { Effect.ContactCreated(it) as Effect }
                .startWith(Effect.LoadingStarted)

        /**
         * state.avatar takes precedence over the contact's existing avatarUrl; the helper decides
         * which one, if any, is uploaded.
         */
        private fun updateContactAvatar(contact: ContactEntity, state: State): Observable<Effect> =
            updateContactAvatar(updateContactAvatarUseCase, contact, state.avatar, state.contact.avatarUrl) { Effect.ContactCreated(it) }

        private fun hideContactDuplicates(): Observable<Effect> =
            Observable.just(Effect.ContactDuplicatesHidden)

        /**
         * Only rebuilds the contact in memory; no use case runs.
         */
        private fun updateContactProfile(state: State, wish: Wish.UpdateContactProfile): Observable<Effect> {
            // Members whose first value is null or empty are dropped, and the rest are grouped by
            // field name.
            val contact =
                state.contact.copy(fields = wish.contactFields.filter { field ->
                    !field.value?.firstOrNull().isNullOrEmpty() } .groupBy { it.name } .mapValues {
                        // For example, two phone members with ["1"] and ["2"] become phone →
                        // [FieldEntity(phone, …, "1"), FieldEntity(phone, …, "2")], while a member
                        // with [""] disappears.
                        entry -> entry.value .map { FieldEntity(it.name, it.modifier, it.value?.firstOrNull(), isPrimary = it.isPrimary) } })

            // The avatar from the wish replaces the state's avatar even when it is null.
            return Observable.just(Effect.ContactProfileUpdated(contact, wish.avatar))
        }

        // Fills the field values of the given tabs from the contact in place and returns the same list.
        private fun mapContactFields(fields: List<ContactTabEntity>, contact: ContactEntity): List<ContactTabEntity> {
            // map is used only for its side effects and its result is discarded. Each field gets
            // the contact's non-null values under the same name with an equal modifier, or an
            // empty list if that name is absent. For example, email entries (work,"a") and
            // (home,"b") give an email/work field ["a"]. Because the entities are mutated, the
            // tabs held in State change as well.
            fields.map { contactField ->
                contactField.members.map { member ->
                    member.field?.let { field ->
                        field.value = contact.fields[field.name]?.filter { it.modifier == field.modifier }?.mapNotNull { it.value } ?: emptyList()
                    }

                    // The same value lookup is applied to every field inside a member's group.
                    member.group?.fields?.map { field ->
                        field.value = contact.fields[field.name]?.filter { it.modifier == field.modifier }?.mapNotNull { it.value } ?: emptyList()
                    }
                }
            }
            // The same list instance is returned, so callers see the mutated entities.
            return fields
        }

        /**
         * A single NoEffect: no state change, but one pass through the NewsPublisher.
         */
        private fun noEffect(): Observable<Effect> =
            Observable.just(Effect.NoEffect)
    }

    // Pure mapping from effect to a new State copy; it performs no I/O.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                // Set back to false only by the duplicates, created-contact and error effects.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ContactsFieldsLoaded -> state.copy(fields = effect.fields)
                is Effect.ContactProfileUpdated -> state.copy(contact = effect.contact, avatar = effect.avatar)
                is Effect.SuggestedSocialNetworkProfilesAccepted -> state.copy(suggestedSocialProfiles = effect.socialProfiles)
                is Effect.SuggestedSocialNetworkProfilesDeclined -> state.copy(suggestedSocialProfiles = effect.socialProfiles)
                is Effect.ContactDuplicatesShown -> state.copy(contactDuplicates = effect.duplicates, contactDuplicatesVisible = effect.duplicates.isNotEmpty(), isLoading = false)
                // The duplicates list stays, so the view can show it again without reloading.
                Effect.ContactDuplicatesHidden -> state.copy(contactDuplicatesVisible = false)
                is Effect.PhoneNumberCalled -> state
                is Effect.ContactCreated -> state.copy(contact = effect.contact, isLoading = false)
                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
                // Only the error is cleared; isLoading keeps its value.
                Effect.ClearErrors -> state.copy(error = null)
            }
    }

    // Runs once for each effect together with the wish that produced it, and the first matching
    // branch wins. Wish checks come before effect checks, so every effect from a ChooseDuplicate
    // stream, including LoadingStarted, yields ContactShown and not ContactCreated.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                wish is Wish.NavigateBack -> News.BackClicked
                wish is Wish.EditContact -> News.EditContactShown(state.contact)
                wish is Wish.SendEmail -> News.SendEmailClicked(wish.email)
                wish is Wish.ChooseDuplicate -> News.ContactShown(wish.contact)
                // Reached only by a CallPhoneNumber wish after the call use case has completed.
                effect is Effect.PhoneNumberCalled -> News.LogCallClicked(effect.phoneNumber)
                // In practice this comes from the AddContact path, since ChooseDuplicate is
                // matched earlier.
                effect is Effect.ContactCreated -> News.ContactCreated(effect.contact)
                else -> null
            }
    }
}

/**
 * If CALL_PHONE is already granted, the call runs at once. Otherwise the permission is requested
 * and checked again by name. Either success path emits noEffect first and phoneNumberCalled after
 * the use case completes.
 */
internal fun <E> callPhoneNumber(
    rxPermission: RxPermission,
    callPhoneNumberUseCase: CallPhoneNumberUseCase,
    phoneNumber: String,
    phoneNumberCalled: E,
    noEffect: E
): Observable<E> =
    if (rxPermission.isGranted(Manifest.permission.CALL_PHONE)) {
        // Permission already granted: no request dialog.
        callPhoneNumberUseCase(phoneNumber)
            .andThen(Observable.just<E>(phoneNumberCalled))
            .startWith(noEffect)
    } else {
        // The request result is mapped to the call stream only after the user answers.
        rxPermission.request(Manifest.permission.CALL_PHONE)
            .flatMapObservable { permission ->
                if (rxPermission.isGranted(permission.name())) {
                    callPhoneNumberUseCase(phoneNumber)
                        .andThen(Observable.just<E>(phoneNumberCalled))
                        .startWith(noEffect)
                } else {
                    // A refusal ends the stream with this error instead of emitting an effect.
                    Observable.error<E>(CallPhonePermissionRequiredError())
                }
            }
    }

/**
 * Uploads a new avatar for a freshly created contact when there is one, then emits contactCreated.
 * The value passed to contactCreated is always the contact given here; whatever the use case
 * returns is ignored.
 */
internal fun <E> updateContactAvatar(
    updateContactAvatarUseCase: UpdateContactAvatarUseCase,
    contact: ContactEntity,
    avatar: AttachmentEntity?,
    avatarUrl: String?,
    contactCreated: (ContactEntity) -> E
): Observable<E> {
    // Cases are checked in order. For example, with avatar null and avatarUrl "" nothing is
    // uploaded and only contactCreated is emitted.
    return when {
        // A newly picked attachment wins, and only its dataId is sent.
        avatar != null -> updateContactAvatarUseCase(contact.id, avatar.dataId).toObservable().map { contactCreated(contact) }
        // Falls back to the existing avatar URL, which must be non-empty.
        !avatarUrl.isNullOrEmpty() -> updateContactAvatarUseCase(contact.id, avatarUrl = avatarUrl).toObservable().map { contactCreated(contact) }
        else -> Observable.just<E>(contactCreated(contact))
    }
}
