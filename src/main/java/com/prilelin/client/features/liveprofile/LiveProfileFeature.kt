/*
 * Drives the screen that shows the live profile for one social profile link, as an MVICore
 * feature. At start the bootstrapper sends four load wishes. Every wish then goes unchanged to the
 * actor, which calls use cases and turns their results into effects delivered on the Android main
 * thread. The reducer folds each effect into the immutable State, and the news publisher turns
 * some wishes and effects into one-off News for the host. Creating a contact does nothing, and
 * accepted profiles are not kept, until the dossier has loaded into State.
 */
package com.prilelin.client.features.liveprofile

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.DossierEntity
import com.prilelin.client.domain.entities.SmartSummaryType
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.entities.setValuesFromFields
import com.prilelin.client.domain.usecases.CallPhoneNumberUseCase
import com.prilelin.client.domain.usecases.CreateContactUseCase
import com.prilelin.client.domain.usecases.GetContactsFieldsUseCase
import com.prilelin.client.domain.usecases.GetLiveProfileContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.GetLiveProfileSocialNetworkProfilesUseCase
import com.prilelin.client.domain.usecases.GetLiveProfileUseCase
import com.prilelin.client.domain.usecases.ShowLocationUseCase
import com.prilelin.client.domain.usecases.ShowSocialNetworkUseCase
import com.prilelin.client.domain.usecases.UpdateContactAvatarUseCase
import com.prilelin.client.features.newcontact.callPhoneNumber
import com.prilelin.client.features.newcontact.updateContactAvatar
import com.vanniktech.rxpermission.RxPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The live profile of a social profile link: its dossier, suggested profiles and the existing
 * contacts that may be the same person. Wishes are passed to the actor unchanged.
 */
class LiveProfileFeature(
    state: State,
    getLiveProfileUseCase: GetLiveProfileUseCase,
    getLiveProfileSocialNetworkProfilesUseCase: GetLiveProfileSocialNetworkProfilesUseCase,
    getLiveProfileContactDuplicatesUseCase: GetLiveProfileContactDuplicatesUseCase,
    showSocialNetworkUseCase: ShowSocialNetworkUseCase,
    callPhoneNumberUseCase: CallPhoneNumberUseCase,
    showLocationUseCase: ShowLocationUseCase,
    getContactsFieldsUseCase: GetContactsFieldsUseCase,
    updateContactAvatarUseCase: UpdateContactAvatarUseCase,
    createContactUseCase: CreateContactUseCase,
    permission: RxPermission
) : BaseFeature<LiveProfileFeature.Wish, LiveProfileFeature.Wish, LiveProfileFeature.Effect,
    LiveProfileFeature.State, LiveProfileFeature.News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    newsPublisher = NewsPublisher,
    actor = Actor(
        getLiveProfileUseCase,
        getLiveProfileSocialNetworkProfilesUseCase,
        getLiveProfileContactDuplicatesUseCase,
        showSocialNetworkUseCase,
        callPhoneNumberUseCase,
        showLocationUseCase,
        getContactsFieldsUseCase,
        updateContactAvatarUseCase,
        createContactUseCase,
        permission
    ),
    reducer = Reducer
) {
    // Requests from the view and from the bootstrapper. Since wishToAction is the identity, each
    // wish is also the action the actor and the news publisher see. NavigateBack, EditContact,
    // SendEmail and ChooseLiveProfileDuplicate change no state and exist only to produce news.
    sealed class Wish {
        object LoadLiveProfile : Wish()
        object LoadSocialNetworkProfiles : Wish()
        object LoadLiveProfileDuplicates : Wish()
        object LoadContactsFields : Wish()
        object NavigateBack : Wish()
        object EditContact : Wish()
        object AddContact : Wish()
        data class UpdateLiveProfile(val contactFields: List<DataFieldMemberEntity>, val avatar: AttachmentEntity?) : Wish()
        data class ShowSocialProfile(val profileUrl: String, val type: SocialNetworksType) : Wish()
        data class AcceptSocialProfile(val socialProfile: Pair<SocialNetworksType, SocialProfileEntity>) : Wish()
        data class DeclineSocialProfile(val socialProfile: Pair<SocialNetworksType, SocialProfileEntity>) : Wish()
        data class SendEmail(val email: String) : Wish()
        data class CallPhoneNumber(val phoneNumber: String) : Wish()
        data class ShowLocation(val location: String) : Wish()
        data class ChooseLiveProfileDuplicate(val contact: ContactEntity) : Wish()
        object HideLiveProfileDuplicates : Wish()
    }

    /**
     * contactFields is null until the user edits the profile; then it holds the edited fields.
     */
    data class State(
        val socialProfileLink: String,
        val dossier: DossierEntity? = null,
        val contactFields: List<DataFieldMemberEntity>? = null,
        val avatar: AttachmentEntity? = null,
        val fields: List<ContactTabEntity> = emptyList(),
        val suggestedSocialProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>> = emptyList(),
        val summaryFields: List<Pair<SmartSummaryType, String>> = emptyList(),
        val liveProfileDuplicates: List<ContactEntity> = emptyList(),
        val isLiveProfileDuplicatesVisible: Boolean = false,
        val isLoading: Boolean = true,
        val error: Throwable? = null
    )

    // State changes the actor emits, each handled by the reducer. NoEffect and PhoneNumberCalled
    // leave state unchanged; they only carry a wish or a number through to the news publisher.
    sealed class Effect {
        data class LiveProfileLoaded(val dossier: DossierEntity) : Effect()
        data class SuggestedSocialProfilesLoaded(val socialProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>) : Effect()
        data class SocialProfileAccepted(val socialProfile: Pair<SocialNetworksType, SocialProfileEntity>) : Effect()
        data class SocialProfileDeclined(val socialProfile: Pair<SocialNetworksType, SocialProfileEntity>) : Effect()
        data class ContactsFieldsLoaded(val fields: List<ContactTabEntity>) : Effect()
        data class LiveProfileUpdated(val contactFields: List<DataFieldMemberEntity>, val avatar: AttachmentEntity?) : Effect()
        data class LiveProfileDuplicatesShown(val duplicates: List<ContactEntity>) : Effect()
        object LiveProfileDuplicatesHidden : Effect()
        data class ContactCreated(val contact: ContactEntity) : Effect()
        data class PhoneNumberCalled(val phoneNumber: String) : Effect()
        data class ErrorOccurred(val error: Throwable) : Effect()
        object LoadingStarted : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    // One-off events for the host of the feature, kept out of State.
    sealed class News {
        object BackClicked : News()
        data class LiveProfileShown(val socialProfileLink: String) : News()
        data class ContactShown(val contact: ContactEntity) : News()
        data class EditContactShown(val dossier: DossierEntity?) : News()
        data class SendEmailClicked(val email: String) : News()
        data class LogCallClicked(val phoneNumber: String) : News()
        data class ContactCreated(val contact: ContactEntity) : News()
    }

    // Runs once when the feature starts and emits the four load wishes in this order. The actor
    // handles each one like a wish from the view, so the four requests run independently and may
    // finish in any order.
    object Bootstrapper : () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.fromArray(
            Wish.LoadLiveProfile,
            Wish.LoadSocialNetworkProfiles,
            Wish.LoadLiveProfileDuplicates,
            Wish.LoadContactsFields
        )
    }

    // Turns each wish, with the state at that moment, into a stream of effects. The use cases and
    // rxPermission are called only from here, never from the reducer. An error in any branch's
    // stream is mapped to ErrorOccurred, which stores the error and clears isLoading.
    class Actor(
        private val getLiveProfileUseCase: GetLiveProfileUseCase,
        private val getLiveProfileSocialNetworkProfilesUseCase: GetLiveProfileSocialNetworkProfilesUseCase,
        private val getLiveProfileContactDuplicatesUseCase: GetLiveProfileContactDuplicatesUseCase,
        private val showSocialNetworkUseCase: ShowSocialNetworkUseCase,
        private val callPhoneNumberUseCase: CallPhoneNumberUseCase,
        private val showLocationUseCase: ShowLocationUseCase,
        private val getContactsFieldsUseCase: GetContactsFieldsUseCase,
        private val updateContactAvatarUseCase: UpdateContactAvatarUseCase,
        private val createContactUseCase: CreateContactUseCase,
        private val rxPermission: RxPermission
    ) : (State, Wish) -> Observable<out Effect> {
        /**
         * Every branch emits at least one effect, because the news publisher runs once per effect.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                // Of the four startup loads, only this one touches isLoading: LoadingStarted comes
                // first, then LiveProfileLoaded clears the flag, or ErrorOccurred does if the
                // fetch fails.
                Wish.LoadLiveProfile -> getLiveProfileUseCase(state.socialProfileLink)
                    .toObservable()
                    .map { Effect.LiveProfileLoaded(it) as Effect }
                    .startWith(Effect.LoadingStarted)
                // Fuzzy matches are the ones the user is asked to accept or decline.
                Wish.LoadSocialNetworkProfiles -> getLiveProfileSocialNetworkProfilesUseCase(state.socialProfileLink)
                    .toObservable()
                    .map { Effect.SuggestedSocialProfilesLoaded(it.fuzzy.getEachSocialProfileList()) as Effect }
                // The reducer shows the duplicates panel only when this list is non-empty.
                Wish.LoadLiveProfileDuplicates -> getLiveProfileContactDuplicatesUseCase(state.socialProfileLink)
                    .toObservable()
                    .map { Effect.LiveProfileDuplicatesShown(it) as Effect }
                // The tabs kept here are what dossierFields later maps dossier values onto when a
                // contact is created without edits.
                Wish.LoadContactsFields -> getContactsFieldsUseCase()
                    .toObservable()
                    .map { Effect.ContactsFieldsLoaded(it) as Effect }
                // These wishes emit a single NoEffect, so the news publisher runs once and picks
                // the news from the wish alone.
                Wish.NavigateBack -> noEffect()
                Wish.EditContact -> noEffect()
                Wish.AddContact -> createContact(state)
                is Wish.UpdateLiveProfile -> Observable.just<Effect>(Effect.LiveProfileUpdated(wish.contactFields, wish.avatar))
                is Wish.ShowSocialProfile -> showSocialNetworkUseCase(wish.profileUrl, wish.type)
                    .andThen(Observable.just<Effect>(Effect.NoEffect))
                    .startWith(Effect.NoEffect)
                is Wish.AcceptSocialProfile -> Observable.just<Effect>(Effect.SocialProfileAccepted(wish.socialProfile))
                is Wish.DeclineSocialProfile -> Observable.just<Effect>(Effect.SocialProfileDeclined(wish.socialProfile))
                is Wish.SendEmail -> noEffect()
                is Wish.CallPhoneNumber -> callPhoneNumber(wish.phoneNumber)
                is Wish.ShowLocation -> showLocationUseCase(wish.location)
                    .andThen(Observable.just<Effect>(Effect.NoEffect))
                    .startWith(Effect.NoEffect)
                is Wish.ChooseLiveProfileDuplicate -> noEffect()
                Wish.HideLiveProfileDuplicates -> Observable.just<Effect>(Effect.LiveProfileDuplicatesHidden)
            }.onError(Effect.ClearErrors) { error ->
                Effect.ErrorOccurred(error)
            }.observeOn(AndroidSchedulers.mainThread())

        /**
         * Delegates to the shared helper in the newcontact feature, passing rxPermission and the
         * use case for it to use. PhoneNumberCalled, whose news asks the host to log the call, and
         * NoEffect are the effects it is given to emit.
         */
        private fun callPhoneNumber(phoneNumber: String): Observable<Effect> =
            callPhoneNumber(rxPermission, callPhoneNumberUseCase, phoneNumber, Effect.PhoneNumberCalled(phoneNumber), Effect.NoEffect)

        /**
         * The edited fields are saved when the user edited the profile; otherwise the person's
         * fields are filled from the dossier. The dossier's avatar, or the picked one, is set once
         * the contact exists.
         */
        private fun createContact(state: State): Observable<Effect> {
            // Without a loaded dossier there is nothing to save, so AddContact does nothing before
            // LiveProfileLoaded arrives.
            val dossier = state.dossier ?: return noEffect()
            // If the user never edited the profile, contactFields is still null and the fields
            // come from the dossier. After an UpdateLiveProfile wish, the edited list is saved as
            // it is.
            val fields = state.contactFields ?: dossierFields(state.fields, dossier)
            // LoadingStarted shows the spinner first. ContactCreated from the avatar step clears
            // it and is also published as news, while a failure ends in ErrorOccurred.
            return createContactUseCase(ContactType.Person, fields)
                .flatMapObservable { contact ->
                    updateContactAvatar(updateContactAvatarUseCase, contact, state.avatar, dossier.avatarUrl) { Effect.ContactCreated(it) as Effect }
                }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * The person tabs' fields, valued from the dossier by field name (the names
         * setValuesFromFields reads back); fields the dossier has no value for are left out. A
         * field a group holds once per modifier is valued once, under its first modifier.
         */
        private fun dossierFields(tabs: List<ContactTabEntity>, dossier: DossierEntity): List<DataFieldMemberEntity> =
            tabs.filter { it.contactTypes.contains(ContactType.Person) }
                .flatMap { it.getFields() }
                .distinctBy { it.name }
                .mapNotNull { field ->
                    val value = when (field.name) {
                        "first name" -> listOfNotNull(dossier.firstName)
                        "last name" -> listOfNotNull(dossier.lastName)
                        "birthday" -> listOfNotNull(dossier.birthday)
                        "domain" -> listOfNotNull(dossier.domain)
                        "description" -> listOfNotNull(dossier.bio)
                        "email" -> dossier.emails
                        "URL" -> dossier.websites
                        "phone" -> dossier.phones.mapNotNull { it.phone }
                        else -> emptyList()
                    }.filter { it.isNotEmpty() }
                    // For example, take a dossier with two phones, one of them with a null phone,
                    // and a null bio. The phone field holds only the other number, and the
                    // description field ends up empty, so it is dropped here. Names not matched
                    // above are always dropped.
                    value.takeIf { it.isNotEmpty() }?.let { field.copy(value = it) }
                }

        /**
         * A single NoEffect, for wishes whose only outcome is news or that cannot run yet.
         */
        private fun noEffect(): Observable<Effect> =
            Observable.just<Effect>(Effect.NoEffect)
    }

    // A pure function from the current State and one effect to the next State. It calls no use
    // cases, so every change to the screen's data passes through here.
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                // Set by the live profile load and by contact creation. Each path clears it with
                // its own success effect or with ErrorOccurred.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.LiveProfileLoaded -> state.copy(dossier = effect.dossier, isLoading = false)
                is Effect.SuggestedSocialProfilesLoaded -> state.copy(suggestedSocialProfiles = effect.socialProfiles)
                // An accepted profile joins the dossier's profiles of its network.
                is Effect.SocialProfileAccepted -> state.copy(
                    dossier = state.dossier?.let { dossier ->
                        dossier.copy(socialProfiles = dossier.socialProfiles.plus(effect.socialProfile))
                    },
                    suggestedSocialProfiles = state.suggestedSocialProfiles - effect.socialProfile
                )
                is Effect.SocialProfileDeclined -> state.copy(suggestedSocialProfiles = state.suggestedSocialProfiles - effect.socialProfile)
                is Effect.ContactsFieldsLoaded -> state.copy(fields = effect.fields)
                // The dossier shown follows the edited fields.
                is Effect.LiveProfileUpdated -> state.copy(
                    dossier = state.dossier?.copy()?.setValuesFromFields(effect.contactFields),
                    contactFields = effect.contactFields,
                    avatar = effect.avatar
                )
                is Effect.LiveProfileDuplicatesShown -> state.copy(
                    liveProfileDuplicates = effect.duplicates,
                    isLiveProfileDuplicatesVisible = effect.duplicates.isNotEmpty()
                )
                Effect.LiveProfileDuplicatesHidden -> state.copy(isLiveProfileDuplicatesVisible = false)
                is Effect.ContactCreated -> state.copy(isLoading = false)
                is Effect.PhoneNumberCalled -> state
                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
                // Wipes a stored error but leaves isLoading as it was.
                Effect.ClearErrors -> state.copy(error = null)
            }

        /**
         * Appends a profile to the list for its network and returns a new SocialProfilesEntity.
         * Any network type not matched below returns the profiles unchanged, so accepting such a
         * profile only removes it from the suggestions. The same happens when the dossier has not
         * loaded, since the reducer maps only a non-null dossier.
         */
        private fun com.prilelin.client.domain.entities.SocialProfilesEntity.plus(
            profile: Pair<SocialNetworksType, SocialProfileEntity>
        ) = when (profile.first) {
            // Each list grows by one; a profile already present is added again rather than
            // skipped.
            SocialNetworksType.Linkedins -> copy(linkedins = linkedins + profile.second)
            SocialNetworksType.Twitters -> copy(twitters = twitters + profile.second)
            SocialNetworksType.Facebooks -> copy(facebooks = facebooks + profile.second)
            SocialNetworksType.Angellists -> copy(angellists = angellists + profile.second)
            SocialNetworksType.Instagrams -> copy(instagrams = instagrams + profile.second)
            SocialNetworksType.Foursquares -> copy(foursquares = foursquares + profile.second)
            SocialNetworksType.Gpluses -> copy(gpluses = gpluses + profile.second)
            SocialNetworksType.Owlers -> copy(owlers = owlers + profile.second)
            SocialNetworksType.Youtubes -> copy(youtubes = youtubes + profile.second)
            SocialNetworksType.Tiktoks -> copy(tiktoks = tiktoks + profile.second)
            else -> this
        }
    }

    // Runs once per effect, together with the wish that produced it. Wish checks come first, so
    // for the NoEffect of NavigateBack, EditContact, SendEmail or ChooseLiveProfileDuplicate, the
    // wish alone picks the news. Any other pair yields none.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                wish is Wish.NavigateBack -> News.BackClicked
                // The dossier is still null here if EditContact arrives before the live profile
                // loads.
                wish is Wish.EditContact -> News.EditContactShown(state.dossier)
                wish is Wish.SendEmail -> News.SendEmailClicked(wish.email)
                wish is Wish.ChooseLiveProfileDuplicate -> News.ContactShown(wish.contact)
                // Published once per successful live profile load, carrying the link from State
                // rather than anything from the dossier.
                effect is Effect.LiveProfileLoaded -> News.LiveProfileShown(state.socialProfileLink)
                // Reached only when the shared phone helper emits PhoneNumberCalled; its NoEffect
                // outcome publishes nothing.
                effect is Effect.PhoneNumberCalled -> News.LogCallClicked(effect.phoneNumber)
                effect is Effect.ContactCreated -> News.ContactCreated(effect.contact)
                else -> null
            }
    }
}
