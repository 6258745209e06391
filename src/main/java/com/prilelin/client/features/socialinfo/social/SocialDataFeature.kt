/*
 * Drives a contact's social-profiles screen as an MVICore feature. Wishes go to the Actor, which
 * calls the use cases and emits effects. The Reducer folds each effect into State, and the
 * NewsPublisher turns some wish and effect pairs into one-off News. The Bootstrapper starts a load
 * as soon as the feature runs. Every call that changes the contact's profiles on the server is
 * followed by a fresh load, so the lists come from the last server response. Effects are delivered
 * on the Android main thread.
 */
package com.prilelin.client.features.socialinfo.social

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.usecases.AcceptSocialProfilesUseCase
import com.prilelin.client.domain.usecases.DeclineSocialProfileUseCase
import com.prilelin.client.domain.usecases.DeclineSocialProfilesUseCase
import com.prilelin.client.domain.usecases.GetContactUseCase
import com.prilelin.client.domain.usecases.GetSocialNetworkProfilesUseCase
import com.prilelin.client.domain.usecases.GetSuggestedSocialProfilesUseCase
import com.prilelin.client.domain.usecases.ShowSocialNetworkUseCase
import com.prilelin.client.features.socialinfo.social.SocialDataFeature.Effect
import com.prilelin.client.features.socialinfo.social.SocialDataFeature.News
import com.prilelin.client.features.socialinfo.social.SocialDataFeature.State
import com.prilelin.client.features.socialinfo.social.SocialDataFeature.Wish
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3

/**
 * A contact's social data: its matched profiles per network, the profiles its own fields name,
 * the suggested profiles to accept or decline, and the declined (incorrect) ones.
 */
class SocialDataFeature(
    state: State,
    getContactUseCase: GetContactUseCase,
    getSocialNetworkProfilesUseCase: GetSocialNetworkProfilesUseCase,
    getSuggestedSocialProfilesUseCase: GetSuggestedSocialProfilesUseCase,
    showSocialNetworkUseCase: ShowSocialNetworkUseCase,
    acceptSocialProfilesUseCase: AcceptSocialProfilesUseCase,
    declineSocialProfileUseCase: DeclineSocialProfileUseCase,
    declineSocialProfilesUseCase: DeclineSocialProfilesUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    actor = Actor(
        getContactUseCase,
        getSocialNetworkProfilesUseCase,
        getSuggestedSocialProfilesUseCase,
        showSocialNetworkUseCase,
        acceptSocialProfilesUseCase,
        declineSocialProfileUseCase,
        declineSocialProfilesUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    // MODEL

    /**
     * socialProfilesList holds one pair per network, in the display order, including networks
     * with no profiles. selectedProfile is the profile whose options menu was opened last.
     */
    data class State(
        val contactId: String,
        val socialProfilesList: List<Pair<SocialNetworksType, List<SocialProfileEntity>>> = emptyList(),
        val otherProfiles: List<Pair<SocialNetworksType, String>> = emptyList(),
        val suggestedProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>> = emptyList(),
        val declinedProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>> = emptyList(),
        val declinedProfilesVisible: Boolean = false,
        val selectedProfile: Pair<SocialNetworksType, SocialProfileEntity>? = null,
        val profileAcceptedMessageVisible: Boolean = false,
        val profileDeclinedMessageVisible: Boolean = false,
        val suggestedProfilesOptionsMenuVisible: Boolean = false,
        val profileOptionsMenuVisible: Boolean = false,
        val declinedProfileOptionsMenuVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // WISHES

    sealed class Wish {
        /**
         * Sent by the Bootstrapper at start.
         */
        object LoadSocialProfiles : Wish()
        /**
         * Changes no state; NewsPublisher turns it into BackClicked.
         */
        object NavigateBack : Wish()
        class AcceptSuggestedProfile(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : Wish()
        class DeclineSuggestedProfile(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : Wish()
        /**
         * Hides both decision messages and makes no server call.
         */
        object CancelAcceptingSuggestedProfileAction : Wish()
        object ShowSuggestedProfilesOptions : Wish()
        object HideSuggestedProfilesOptions : Wish()
        object DeclineAllSuggestedProfiles : Wish()
        /**
         * Opens the profile through the use case and leaves state unchanged.
         */
        class ShowSocialProfile(val profileUrl: String, val type: SocialNetworksType) : Wish()
        object ShowDeclinedProfiles : Wish()
        class ShowProfileOptions(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : Wish()
        object HideProfileOptions : Wish()
        /**
         * Acts on selectedProfile, the profile whose options sheet was opened last.
         */
        object MarkProfileAsIncorrect : Wish()
        class ShowDeclinedProfileOptions(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : Wish()
        object HideDeclinedProfileOptions : Wish()
        /**
         * Mirrors MarkProfileAsIncorrect, but for a profile picked from the declined list.
         */
        object MarkProfileAsCorrect : Wish()
    }

    // EFFECTS

    sealed class Effect {
        /**
         * Leaves state unchanged, but still passes through NewsPublisher, which is how
         * NavigateBack yields its news.
         */
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class SocialProfilesLoaded(
            val socialProfilesList: List<Pair<SocialNetworksType, List<SocialProfileEntity>>>,
            val otherProfiles: List<Pair<SocialNetworksType, String>>,
            val suggestedProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>,
            val declinedProfiles: List<Pair<SocialNetworksType, SocialProfileEntity>>
        ) : Effect()
        /**
         * accepted picks which message flag the Reducer raises and which News is published.
         */
        class ProfileDecided(val accepted: Boolean, val profile: Pair<SocialNetworksType, SocialProfileEntity>) : Effect()
        object ProfileMessagesHidden : Effect()
        class SuggestedProfilesOptionsVisibilityChanged(val visible: Boolean) : Effect()
        class ProfileOptionsShown(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : Effect()
        object ProfileOptionsHidden : Effect()
        class DeclinedProfileOptionsShown(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : Effect()
        object DeclinedProfileOptionsHidden : Effect()
        object DeclinedProfilesShown : Effect()
        /**
         * Carries a failure from any Actor branch into state.error and stops the loading flag.
         */
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
    }

    // NEWS

    sealed class News {
        object BackClicked : News()
        /**
         * socialNetwork holds the network type's toString().
         */
        class SuggestedProfileAccepted(val socialNetwork: String) : News()
        class SuggestedProfileDeclined(val socialNetwork: String) : News()
    }

    // BOOTSTRAPPER

    object Bootstrapper : () -> Observable<Wish> {
        /**
         * Emits a single load wish, so the first effects are LoadingStarted and then the loaded
         * lists.
         */
        override fun invoke(): Observable<Wish> = Observable.just<Wish>(Wish.LoadSocialProfiles)
    }

    // ACTOR

    class Actor(
        private val getContactUseCase: GetContactUseCase,
        private val getSocialNetworkProfilesUseCase: GetSocialNetworkProfilesUseCase,
        private val getSuggestedSocialProfilesUseCase: GetSuggestedSocialProfilesUseCase,
        private val showSocialNetworkUseCase: ShowSocialNetworkUseCase,
        private val acceptSocialProfilesUseCase: AcceptSocialProfilesUseCase,
        private val declineSocialProfileUseCase: DeclineSocialProfileUseCase,
        private val declineSocialProfilesUseCase: DeclineSocialProfilesUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * A decision on a profile is sent to the server first; the lists are then loaded again,
         * so the profile shows in the group the server now puts it in.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> = when (wish) {
            // Loads share loadSocialProfiles: LoadingStarted comes first, then one
            // SocialProfilesLoaded once all three requests have succeeded.
            Wish.LoadSocialProfiles -> loadSocialProfiles(state)
            Wish.NavigateBack -> noEffect()
            is Wish.AcceptSuggestedProfile -> acceptSocialProfilesUseCase(state.contactId, wish.profile)
                .andThen(Observable.just<Effect>(Effect.ProfileDecided(true, wish.profile)))
                .concatWith(loadSocialProfiles(state))
            is Wish.DeclineSuggestedProfile -> declineSocialProfileUseCase(state.contactId, wish.profile)
                .andThen(Observable.just<Effect>(Effect.ProfileDecided(false, wish.profile)))
                .concatWith(loadSocialProfiles(state))
            // Each of these wishes maps straight to one effect with no server call.
            Wish.CancelAcceptingSuggestedProfileAction -> Observable.just<Effect>(Effect.ProfileMessagesHidden)
            Wish.ShowSuggestedProfilesOptions -> Observable.just<Effect>(Effect.SuggestedProfilesOptionsVisibilityChanged(true))
            // The decline-all branch below hides the sheet only after the server call completes.
            // Its grouping turns [(A,p1),(B,p2),(A,p3)] into [(A,[p1,p3]),(B,[p2])].
            Wish.HideSuggestedProfilesOptions -> Observable.just<Effect>(Effect.SuggestedProfilesOptionsVisibilityChanged(false))
            // The suggestions are sent grouped by network, one list of profiles each.
            Wish.DeclineAllSuggestedProfiles -> declineSocialProfilesUseCase(
                state.contactId,
                state.suggestedProfiles.groupBy({ it.first }, { it.second }).toList()
            )
                .andThen(Observable.just<Effect>(Effect.SuggestedProfilesOptionsVisibilityChanged(false)))
                .concatWith(loadSocialProfiles(state))
            is Wish.ShowSocialProfile -> showSocialNetworkUseCase(wish.profileUrl, wish.type)
                .andThen(noEffect())
            // Only sets the flag; the declined profiles are already in state from the last load.
            Wish.ShowDeclinedProfiles -> Observable.just<Effect>(Effect.DeclinedProfilesShown)
            is Wish.ShowProfileOptions -> Observable.just<Effect>(Effect.ProfileOptionsShown(wish.profile))
            // Hiding the sheet leaves selectedProfile in place.
            Wish.HideProfileOptions -> Observable.just<Effect>(Effect.ProfileOptionsHidden)
            // A profile marked incorrect is declined; one marked correct is accepted again.
            Wish.MarkProfileAsIncorrect -> state.selectedProfile?.let { profile ->
                declineSocialProfileUseCase(state.contactId, profile)
                    .andThen(Observable.just<Effect>(Effect.ProfileOptionsHidden))
                    .concatWith(loadSocialProfiles(state))
            } ?: Observable.just<Effect>(Effect.ProfileOptionsHidden)
            is Wish.ShowDeclinedProfileOptions -> Observable.just<Effect>(Effect.DeclinedProfileOptionsShown(wish.profile))
            Wish.HideDeclinedProfileOptions -> Observable.just<Effect>(Effect.DeclinedProfileOptionsHidden)
            // With no selected profile, only the sheet is hidden. With one, the accept call
            // completes before the sheet hides and the lists reload.
            Wish.MarkProfileAsCorrect -> state.selectedProfile?.let { profile ->
                acceptSocialProfilesUseCase(state.contactId, profile)
                    .andThen(Observable.just<Effect>(Effect.DeclinedProfileOptionsHidden))
                    .concatWith(loadSocialProfiles(state))
            } ?: Observable.just<Effect>(Effect.DeclinedProfileOptionsHidden)
        }
            .onError(Effect.ClearErrors) { error -> Effect.ErrorOccurred(error) }
            .observeOn(AndroidSchedulers.mainThread())

        /**
         * The exact and declined profiles come from the contact's profiles, the suggested ones
         * from its fuzzy matches, and the other profiles from the social fields of the contact.
         */
        private fun loadSocialProfiles(state: State): Observable<Effect> = Single.zip(
            getContactUseCase(state.contactId),
            getSocialNetworkProfilesUseCase(state.contactId),
            getSuggestedSocialProfilesUseCase(state.contactId),
            Function3 { contact, profiles, suggested ->
                Effect.SocialProfilesLoaded(
                    socialProfilesList = profiles.exact.getEachSocialProfileGroupedList(),
                    otherProfiles = contact.socialProfiles,
                    suggestedProfiles = suggested.getEachSocialProfileList(),
                    declinedProfiles = profiles.declined.getEachSocialProfileList()
                ) as Effect
            }
        )
            .toObservable()
            .startWith(Effect.LoadingStarted)

        /**
         * Wraps NoEffect so that a branch still produces one emission.
         */
        private fun noEffect(): Observable<Effect> = Observable.just<Effect>(Effect.NoEffect)
    }

    // REDUCER

    object Reducer : (State, Effect) -> State {

        /**
         * Maps each effect to a single copy of state; no branch has side effects.
         */
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            Effect.NoEffect -> state
            // Only SocialProfilesLoaded and ErrorOccurred set isLoading back to false.
            Effect.LoadingStarted -> state.copy(isLoading = true)
            is Effect.SocialProfilesLoaded -> state.copy(
                socialProfilesList = effect.socialProfilesList,
                otherProfiles = effect.otherProfiles,
                suggestedProfiles = effect.suggestedProfiles,
                declinedProfiles = effect.declinedProfiles,
                isLoading = false
            )
            is Effect.ProfileDecided -> state.copy(
                suggestedProfiles = state.suggestedProfiles.filterNot { it == effect.profile },
                profileAcceptedMessageVisible = effect.accepted,
                profileDeclinedMessageVisible = !effect.accepted
            )
            // ProfileDecided above removes the decided suggestion locally before the reload and
            // raises exactly one of the two message flags; this effect lowers both.
            Effect.ProfileMessagesHidden -> state.copy(
                profileAcceptedMessageVisible = false,
                profileDeclinedMessageVisible = false
            )
            is Effect.SuggestedProfilesOptionsVisibilityChanged -> state.copy(suggestedProfilesOptionsMenuVisible = effect.visible)
            is Effect.ProfileOptionsShown -> state.copy(selectedProfile = effect.profile, profileOptionsMenuVisible = true)
            // selectedProfile is kept, so a later Mark wish still acts on the last opened profile.
            Effect.ProfileOptionsHidden -> state.copy(profileOptionsMenuVisible = false)
            is Effect.DeclinedProfileOptionsShown -> state.copy(selectedProfile = effect.profile, declinedProfileOptionsMenuVisible = true)
            // Same as above: hiding the declined sheet keeps selectedProfile.
            Effect.DeclinedProfileOptionsHidden -> state.copy(declinedProfileOptionsMenuVisible = false)
            // This is the only effect that touches declinedProfilesVisible, and it sets it to
            // true.
            Effect.DeclinedProfilesShown -> state.copy(declinedProfilesVisible = true)
            is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
            // Clears only error and leaves isLoading as it is.
            Effect.ClearErrors -> state.copy(error = null)
        }
    }

    // NEWS PUBLISHER

    object NewsPublisher : (Wish, Effect, State) -> News? {
        /**
         * Checked in order: NavigateBack first, then an accepted decision, then a declined one.
         * ProfileDecided comes only from the two suggested-profile wishes, so marking a profile
         * correct or incorrect publishes nothing.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when {
            wish is Wish.NavigateBack -> News.BackClicked
            // profile.first is the network type, and its toString() is the text sent with the
            // news.
            effect is Effect.ProfileDecided && effect.accepted -> News.SuggestedProfileAccepted(effect.profile.first.toString())
            effect is Effect.ProfileDecided -> News.SuggestedProfileDeclined(effect.profile.first.toString())
            else -> null
        }
    }
}
