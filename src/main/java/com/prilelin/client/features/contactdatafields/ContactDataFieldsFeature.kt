/*
 * Drives the contact data-fields screen as an MVICore feature. The bootstrapper fires a contact
 * load and a users load at start. The actor turns each wish into a stream of effects, the reducer
 * folds those effects into the immutable State, and the news publisher emits one-off events for
 * navigation and contact updates. Most of the work is in the actor's contact load, which copies
 * the contact's stored values into the field entities of every tab, filters tabs by the contact's
 * record type, merges grouped tabs into their target tabs and reorders personal and company tabs.
 * Effects are observed on the Android main thread, so reducing and news happen there.
 */
package com.prilelin.client.features.contactdatafields

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.ContactTabMemberEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetContactSummaryUseCase
import com.prilelin.client.domain.usecases.GetContactsFieldsUseCase
import com.prilelin.client.features.contactdatafields.ContactDataFieldsFeature.Effect
import com.prilelin.client.features.contactdatafields.ContactDataFieldsFeature.News
import com.prilelin.client.features.contactdatafields.ContactDataFieldsFeature.State
import com.prilelin.client.features.contactdatafields.ContactDataFieldsFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Wires the three use cases into the actor; the bootstrapper, reducer and news publisher are
 * stateless singletons shared by every instance.
 */
class ContactDataFieldsFeature(
    initialState: State,
    getContactSummary: GetContactSummaryUseCase,
    getContactsFieldsUseCase: GetContactsFieldsUseCase,
    getUsersUseCase: GetAllUsersUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState,
    Bootstrapper,
    Actor(
        getContactSummary,
        getContactsFieldsUseCase,
        getUsersUseCase),
    Reducer,
    NewsPublisher
) {

    // Wish

    sealed class Wish {
        /**
         * Fired by the bootstrapper; loads the contact and its tab definitions for
         * State.contactId.
         */
        object LoadContactDataFields: Wish()
        /**
         * Produces no effect of its own; its only outcome is EditContactClicked news carrying this
         * tab, and only once a contact is in State.
         */
        class EditContactInfo(val currentTab: ContactTabEntity): Wish()
        object LoadUsers: Wish()
        /**
         * Produces no effect; the news publisher turns it into BackClicked.
         */
        object CloseScreen: Wish()
    }

    // Effect

    sealed class Effect {
        /**
         * Sets isLoading; ContactShown or ErrorOccurred is what clears it again.
         */
        object LoadingStarted: Effect()
        class UsersLoaded(val users: List<UserEntity>): Effect()
        class ContactDataFieldsLoaded(val contactTabs: List<ContactTabEntity>): Effect()
        class ContactShown(val contact: ContactEntity): Effect()
        /**
         * Leaves State untouched; used so wishes without work still emit an effect, and as the
         * first item of the users load.
         */
        object NoEffect: Effect()
        class ErrorOccurred(val error: Throwable): Effect()
        object ClearErrors: Effect()
    }

    // State

    data class State(
        val contactId: String,
        val contact: ContactEntity? = null,
        val contactTabs: List<ContactTabEntity> = emptyList(),
        val users: List<UserEntity> = emptyList(),
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // News

    sealed class News {
        /**
         * Published for every ContactShown effect, so each successful contact load emits it once.
         */
        class ContactUpdated(val contact: ContactEntity): News()
        object BackClicked: News()
        class EditContactClicked(val contact: ContactEntity, val currentTab: ContactTabEntity): News()
    }

    /**
     * Runs once at feature start; the contact load wish is emitted before the users load wish.
     */
    object Bootstrapper: () -> Observable<Wish> {
        override fun invoke(): Observable<Wish> = Observable.fromArray(Wish.LoadContactDataFields, Wish.LoadUsers)
    }

    class Actor(
        private val getContactSummary: GetContactSummaryUseCase,
        private val getContactsFieldsUseCase: GetContactsFieldsUseCase,
        private val getUsersUseCase: GetAllUsersUseCase
    ): (State, Wish) -> Observable<out Effect> {

        /**
         * Dispatches each wish to its effect stream. Any error from that stream goes through the
         * shared onError helper, which maps it to ErrorOccurred and is also handed ClearErrors.
         * Every effect is then observed on the main thread, so State changes happen there.
         */
        override fun invoke(state: State, wish: Wish): Observable<out Effect> {
            val observable = when (wish) {
                is Wish.LoadContactDataFields -> loadContactDataFields(state.contactId)
                is Wish.LoadUsers -> loadUsers()
                is Wish.EditContactInfo -> noEffect()
                is Wish.CloseScreen -> noEffect()
            }

            return observable
                    .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                    .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Emits LoadingStarted first. After both the summary and the tab definitions arrive, it
         * emits ContactDataFieldsLoaded followed by ContactShown. This order keeps the tabs
         * already in State when ContactShown clears isLoading and triggers ContactUpdated news.
         */
        private fun loadContactDataFields(contactId: String): Observable<Effect> {
            return getContactSummary(contactId)
                    .map { it.contact }
                    .flatMapObservable { contact ->
                        getContactsFieldsUseCase()
                                .flatMapObservable { tabs ->
                                    tabs.forEach { tab ->
                                        tab.members.forEach { member ->
                                            member.field?.let { field ->
                                                contact.fields[field.name]?.forEach {
                                                    // Copies each stored value whose modifier matches
                                                    // the field's into the tab's field entity, mutating
                                                    // it in place. Values accumulate into a list, a null
                                                    // value becomes an empty string, and employment
                                                    // fields take companyValue instead of value.
                                                    // Example: entries (modifier m, "a", primary) and
                                                    // (m, null) on a field whose value is null give
                                                    // primaryValue "a" and value ["a", ""].
                                                    if (it.modifier == field.modifier) {
                                                        if (it.isPrimary) field.primaryValue = it.value
                                                        val currentValue = field.value
                                                        val newValue = if (field.isContactEmploymentField()) it.companyValue else it.value
                                                        field.value = currentValue?.let { value -> value + newValue.orEmpty() } ?: listOf(newValue.orEmpty())
                                                    }
                                                }
                                            }

                                            // Same value copy for every field inside a member's
                                            // group, so grouped fields are filled the same way as
                                            // single fields.
                                            member.group?.fields?.forEach { field ->
                                                contact.fields[field.name]?.forEach {
                                                    if (it.modifier == field.modifier) {
                                                        if (it.isPrimary) field.primaryValue = it.value
                                                        val currentValue = field.value
                                                        val newValue = if (field.isContactEmploymentField()) it.companyValue else it.value
                                                        field.value = currentValue?.let { value -> value + newValue.orEmpty() } ?: listOf(newValue.orEmpty())
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Keeps only tabs whose contactTypes include the contact's
                                    // record type; everything below works on this subset.
                                    val allFiltered = tabs.filter { tab -> tab.contactTypes.any { it == contact.recordType } }
                                    val resultTabEntities = mutableListOf<ContactTabEntity>()

                                    // Each tab named in filteredTabsNames keeps its own members
                                    // first. The members of every grouped tab present in the
                                    // subset are then appended, in groupedTabsNames order.
                                    allFiltered.forEach { tab ->
                                        if (tab.tabName in ContactTabEntity.filteredTabsNames) {
                                            val mutableTabs = tab.members.toMutableList()

                                            ContactTabEntity.groupedTabsNames.forEach {
                                                allFiltered.find { tab -> tab.tabName == it }?.let { tab ->
                                                    mutableTabs.addAll(tab.members)
                                                }
                                            }
                                            // A copy is added so the tab definition from the use
                                            // case keeps its own member list.
                                            resultTabEntities.add(tab.copy(members = mutableTabs))
                                        }
                                    }

                                    // Then every tab in neither name list is added in subset
                                    // order. Grouped tabs therefore never appear on their own, and
                                    // merged tabs come first.
                                    allFiltered.forEach {
                                        if (it.tabName !in ContactTabEntity.groupedTabsNames && it.tabName !in ContactTabEntity.filteredTabsNames) {
                                            resultTabEntities.add(it)
                                        }
                                    }

                                    val finalTabList = mutableListOf<ContactTabEntity>()
                                    resultTabEntities.forEach {
                                        // Personal-info tabs are rebuilt. First come members whose
                                        // field name is in personalInfoFields, in that list's
                                        // order. Then, for each name in contactInfoGroups, come
                                        // the members whose group or field has that name. Members
                                        // matching none of these names are dropped.
                                        if (it.isPersonalInfo()) {
                                            val personalTabMembers = mutableListOf<ContactTabMemberEntity>()

                                            ContactEntity.personalInfoFields.forEach { fieldName ->
                                                it.members.forEach { tabMember ->
                                                    if (fieldName == tabMember.field?.name) {
                                                        personalTabMembers.add(tabMember)
                                                    }
                                                }
                                            }

                                            DataFieldMemberEntity.contactInfoGroups.forEach { groupName ->
                                                it.members.forEach { tabMember ->
                                                    if (groupName == tabMember.group?.name) {
                                                        // Each group field with values is split into one
                                                        // copy per value, so a field holding ["1","2"]
                                                        // becomes two fields of one value each. If no field
                                                        // has a value, only the group's first field is kept,
                                                        // so the group still shows one empty entry. A group
                                                        // without fields ends up empty.
                                                        val fieldEntities = tabMember.group?.fields?.filter { field -> !field.value.isNullOrEmpty() }
                                                        val newGroupFields = if (fieldEntities != null && fieldEntities.isNotEmpty()) {
                                                            fieldEntities.flatMap { fieldEntity ->
                                                                fieldEntity.value.orEmpty().map { value ->
                                                                    fieldEntity.copy(value = listOf(value))
                                                                }
                                                            }
                                                        } else {
                                                            val firstNewGroupField = tabMember.group?.fields?.firstOrNull()
                                                            if (firstNewGroupField != null) {
                                                                listOf(firstNewGroupField)
                                                            } else {
                                                                emptyList()
                                                            }
                                                        }
                                                        personalTabMembers.add(tabMember.copy(group = tabMember.group?.copy(fields = newGroupFields.toMutableList())))
                                                        // Returns from the lambda for this member only,
                                                        // acting as a continue, so a member already added as
                                                        // a group is not checked again by field name.
                                                        return@forEach
                                                    }

                                                    if (groupName == tabMember.field?.name) {
                                                        personalTabMembers.add(tabMember)
                                                    }
                                                }
                                            }
                                            finalTabList.add(it.copy(members = personalTabMembers))
                                        } else if (it.isCompanyInfo()) {
                                            // Company-info tabs get the same rebuild, with
                                            // companyInfoFields taking the place of
                                            // personalInfoFields.
                                            val companyTabMembers = mutableListOf<ContactTabMemberEntity>()
                                            ContactEntity.companyInfoFields.forEach { fieldName ->
                                                it.members.forEach { tabMember ->
                                                    if (fieldName == tabMember.field?.name) {
                                                        companyTabMembers.add(tabMember)
                                                    }
                                                }
                                            }

                                            DataFieldMemberEntity.contactInfoGroups.forEach { groupName ->
                                                it.members.forEach { tabMember ->
                                                    if (groupName == tabMember.group?.name) {
                                                        val fieldEntities = tabMember.group?.fields?.filter { field -> !field.value.isNullOrEmpty() }
                                                        val newGroupFields = if (fieldEntities != null && fieldEntities.isNotEmpty()) {
                                                            fieldEntities.flatMap { fieldEntity ->
                                                                fieldEntity.value.orEmpty().map { value ->
                                                                    fieldEntity.copy(value = listOf(value))
                                                                }
                                                            }
                                                        } else {
                                                            val firstNewGroupField = tabMember.group?.fields?.firstOrNull()
                                                            if (firstNewGroupField != null) {
                                                                listOf(firstNewGroupField)
                                                            } else {
                                                                emptyList()
                                                            }
                                                        }
                                                        companyTabMembers.add(tabMember.copy(group = tabMember.group?.copy(fields = newGroupFields.toMutableList())))
                                                        return@forEach
                                                    }

                                                    if (groupName == tabMember.field?.name) {
                                                        companyTabMembers.add(tabMember)
                                                    }
                                                }
                                            }
                                            finalTabList.add(it.copy(members = companyTabMembers))
                                        } else {
                                            // Any other tab passes through with the members
                                            // produced by the merge above.
                                            finalTabList.add(it)
                                        }
                                    }

                                    // The contact is emitted as it came from the summary; the
                                    // tabs' field entities were filled from its values above.
                                    Observable.fromArray(
                                        Effect.ContactDataFieldsLoaded(finalTabList),
                                        Effect.ContactShown(contact)
                                    )
                                }
                    }
                    .startWith(Effect.LoadingStarted)
        }

        /**
         * Emits NoEffect before UsersLoaded. The explicit map type makes the stream carry Effect,
         * so startWith can take NoEffect.
         */
        private fun loadUsers(): Observable<Effect> {
            return getUsersUseCase()
                .map<Effect> { Effect.UsersLoaded(it) }
                .startWith(Effect.NoEffect)
        }

        private fun noEffect(): Observable<Effect> {
            return Observable.just(Effect.NoEffect)
        }
    }

    object Reducer: (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State {
            // NoEffect returns the same State instance; every other effect yields a copy with only
            // its own properties changed. ContactDataFieldsLoaded leaves isLoading as it is,
            // because ContactShown follows and clears it.
            return if (effect != Effect.NoEffect) {
                when (effect) {
                    is Effect.UsersLoaded -> state.copy(users = effect.users)
                    is Effect.ContactDataFieldsLoaded -> {
                        state.copy(contactTabs = effect.contactTabs)
                    }
                    is Effect.ContactShown -> state.copy(contact = effect.contact, isLoading = false)
                    is Effect.LoadingStarted -> state.copy(isLoading = true)
                    is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                    is Effect.ClearErrors -> state.copy(error = null)
                    else -> throw NoWhenBranchMatchedException()
                }
            } else {
                state
            }
        }
    }

    /**
     * Receives the wish, the effect it produced and the State after reducing; the first matching
     * branch wins. Wishes that map to NoEffect fall through to the wish checks.
     */
    object NewsPublisher: (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            return when {
                effect is Effect.ContactShown -> News.ContactUpdated(effect.contact)
                // Yields no news while state.contact is still null, i.e. before any contact has
                // loaded.
                wish is Wish.EditContactInfo -> state.contact?.let { News.EditContactClicked(it, wish.currentTab )}
                wish == Wish.CloseScreen -> News.BackClicked
                else -> null
            }
        }
    }
}
