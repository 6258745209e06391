/*
 * Lets the user choose which users and groups may read or edit one contact, and saves that choice
 * as a custom privacy setting. It uses the MVICore actor–reducer pattern. The Bootstrapper queues
 * the initial loads, the Actor turns each Wish into a stream of Effects, the Reducer folds each
 * Effect into State, and the NewsPublisher turns some wishes and the saved result into one-off
 * News for the screen. The per-entry readOnly and readWrite flags in the selected lists are what
 * gets saved. A Show wish must run before the matching Change wish, because the change targets the
 * entry stored by the show step.
 */
package com.prilelin.client.features.contactprivacy

import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.entities.UsersGroupEntity
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetUsersGroupsUseCase
import com.prilelin.client.domain.usecases.UpdateContactPrivacyUseCase
import com.prilelin.client.features.contactprivacy.ContactPrivacyFeature.Effect
import com.prilelin.client.features.contactprivacy.ContactPrivacyFeature.News
import com.prilelin.client.features.contactprivacy.ContactPrivacyFeature.State
import com.prilelin.client.features.contactprivacy.ContactPrivacyFeature.Wish
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The three use cases are passed only to the Actor. The Bootstrapper, Reducer and NewsPublisher
 * are stateless singletons.
 */
class ContactPrivacyFeature(
    initialState: State,
    getAllUsersUseCase: GetAllUsersUseCase,
    getUsersGroupsUseCase: GetUsersGroupsUseCase,
    updateContactPrivacyUseCase: UpdateContactPrivacyUseCase,
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState,
    Bootstrapper,
    Actor(
        getAllUsersUseCase,
        getUsersGroupsUseCase,
        updateContactPrivacyUseCase
    ),
    Reducer,
    NewsPublisher
) {
    /**
     * privacy seeds the initial selection and its flags on load. After that, selectedUsers and
     * selectedGroups are the only source for the save. isLoading is set by LoadingStarted and
     * cleared by UsersLoaded, PrivacyRulesSaved or ErrorOccurred, but not by GroupsLoaded.
     */
    data class State(
        val contactId: String,
        val ownerId: String?,
        val privacy: PrivacyEntity?,
        val users: List<UserEntity> = emptyList(),
        val groups: List<UsersGroupEntity> = emptyList(),
        val selectedUsers: List<UserEntity> = emptyList(),
        val selectedGroups: List<UsersGroupEntity> = emptyList(),
        val selectedUser: UserEntity? = null,
        val selectedGroup: UsersGroupEntity? = null,
        val userPrivacyRulesVisible: Boolean = false,
        val groupPrivacyRulesVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * AddUser, AddGroup and NavigateBack change no state. The Actor answers them with NoEffect, so
     * they still reach the NewsPublisher, which emits their News.
     */
    sealed class Wish {
        object LoadUsers : Wish()
        object LoadGroups : Wish()
        class UpdateSelectedUsers(val users: List<UserEntity>) : Wish()
        class UpdateSelectedGroups(val groups: List<UsersGroupEntity>) : Wish()
        class RemoveUser(val user: UserEntity) : Wish()
        class RemoveGroup(val group: UsersGroupEntity) : Wish()
        class ShowUserPrivacyRules(val user: UserEntity) : Wish()
        /**
         * The wish does not name a user. The flags go to whichever entry matches
         * state.selectedUser, which ShowUserPrivacyRules set.
         */
        class ChangeUserPrivacyRules(val readOnly: Boolean, val readWrite: Boolean) : Wish()
        object HideUserPrivacyRules : Wish()
        class ShowGroupPrivacyRules(val group: UsersGroupEntity) : Wish()
        class ChangeGroupPrivacyRules(val readOnly: Boolean, val readWrite: Boolean) : Wish()
        object HideGroupPrivacyRules : Wish()
        object SavePrivacyRules : Wish()

        object AddUser : Wish()
        object AddGroup : Wish()
        object NavigateBack : Wish()
    }

    /**
     * Every Effect is handled in the Reducer's exhaustive when, so a new subclass needs a branch
     * there.
     */
    sealed class Effect {
        /**
         * users is the full list from the use case, while selectedUsers is the filtered subset
         * that carries flags taken from privacy.
         */
        class UsersLoaded(
            val users: List<UserEntity>,
            val selectedUsers: List<UserEntity>,
        ) : Effect()
        class GroupsLoaded(
            val groups: List<UsersGroupEntity>,
            val selectedGroups: List<UsersGroupEntity>,
        ) : Effect()

        class SelectedUsersUpdated(val users: List<UserEntity>) : Effect()
        class SelectedGroupsUpdated(val groups: List<UsersGroupEntity>) : Effect()

        class UserPrivacyRulesShown(val user: UserEntity) : Effect()
        class UserPrivacyRulesChanged(val users: List<UserEntity>) : Effect()
        object UserPrivacyRulesHidden : Effect()

        class GroupPrivacyRulesShown(val group: UsersGroupEntity) : Effect()
        class GroupPrivacyRulesChanged(val groups: List<UsersGroupEntity>) : Effect()
        object GroupPrivacyRulesHidden : Effect()

        object LoadingStarted : Effect()
        class PrivacyRulesSaved(val contact: ContactEntity) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()

        /**
         * Leaves State unchanged, but it still lets the NewsPublisher see the wish that caused it.
         */
        object NoEffect : Effect()
    }

    /**
     * Each News is published once per matching wish or effect and is not kept in State.
     */
    sealed class News {
        /**
         * excludedUsersIds holds ownerId when it is set and is empty otherwise.
         */
        class AddUserClicked(val users: List<UserEntity>, val excludedUsersIds: List<String>): News()
        class AddGroupClicked(val groups: List<UsersGroupEntity>): News()
        class SaveClicked(val contact: ContactEntity) : News()
        object BackClicked : News()
    }

    object Bootstrapper : () -> Observable<out Wish> {
        /**
         * Emits LoadGroups before LoadUsers. Only the users load starts and ends the loading flag,
         * so isLoading tracks the users request alone.
         */
        override fun invoke(): Observable<Wish> = Observable.fromArray(Wish.LoadGroups, Wish.LoadUsers)
    }

    class Actor(
        private val getAllUsersUseCase: GetAllUsersUseCase,
        private val getUsersGroupsUseCase: GetUsersGroupsUseCase,
        private val updateContactPrivacyUseCase: UpdateContactPrivacyUseCase
    ) : Function2<State, Wish, Observable<out Effect>> {
        /**
         * Every branch's stream is passed to the custom onError extension, with ClearErrors and a
         * mapper that wraps any throwable in ErrorOccurred. The effects are then observed on the
         * Android main thread, so the Reducer sees them there.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is Wish.LoadUsers -> loadUsers(state)
                is Wish.LoadGroups -> loadGroups(state)
                is Wish.UpdateSelectedUsers -> updateSelectedUsers(wish.users, state.selectedUsers)
                is Wish.UpdateSelectedGroups -> updateSelectedGroups(wish.groups, state.selectedGroups)
                is Wish.RemoveUser -> removeUser(wish.user, state.selectedUsers)
                is Wish.RemoveGroup -> removeGroup(wish.group, state.selectedGroups)
                is Wish.ShowUserPrivacyRules -> showUserPrivacyRules(wish.user)
                is Wish.ChangeUserPrivacyRules -> changeUserPrivacyRules(wish, state)
                is Wish.HideUserPrivacyRules -> hideUserPrivacyRules()
                is Wish.ShowGroupPrivacyRules -> showGroupPrivacyRules(wish.group)
                is Wish.ChangeGroupPrivacyRules -> changeGroupPrivacyRules(wish, state)
                is Wish.HideGroupPrivacyRules -> hideGroupPrivacyRules()
                is Wish.SavePrivacyRules -> savePrivacyRules(state)
                is Wish.AddUser -> noEffect()
                is Wish.AddGroup -> noEffect()
                is Wish.NavigateBack -> noEffect()
            }
                .onError(Effect.ClearErrors) { throwable -> Effect.ErrorOccurred(throwable) }
                .observeOn(AndroidSchedulers.mainThread())

        /**
         * Emits LoadingStarted first, then one UsersLoaded per emission of the use case. A user is
         * kept if its id is in privacy's edit or read ids or already in selectedUsers. Its flags
         * are recomputed from privacy alone, not copied from the current selection. Example:
         * read=[a], edit=[b], users a, b, c gives a(readOnly true, readWrite false) and b(false,
         * true), and c is dropped.
         */
        private fun loadUsers(state: State): Observable<Effect> {
            return getAllUsersUseCase(false)
                .map<Effect> { users ->
                    // Keep users that already have a privacy rule or are already selected
                    val filteredUsers = users.filter { u -> u.userId in state.privacy?.edit?.userIds.orEmpty() ||
                        u.userId in state.privacy?.read?.userIds.orEmpty() ||
                        u.userId in state.selectedUsers.map { it.userId } }
                        .map { u ->
                            u.copy(readOnly = u.userId in state.privacy?.read?.userIds.orEmpty(),
                                readWrite = u.userId in state.privacy?.edit?.userIds.orEmpty())
                        }
                    // UsersLoaded replaces both users and selectedUsers in State, so any earlier
                    // selection is overwritten by this filtered list.
                    Effect.UsersLoaded(users, filteredUsers) }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Uses the same filtering and flag rules as loadUsers, but on groupId and privacy's group
         * id lists. It starts with NoEffect instead of LoadingStarted, so it never touches
         * isLoading.
         */
        private fun loadGroups(state: State): Observable<Effect> {
            return getUsersGroupsUseCase()
                .toObservable()
                .map<Effect> { groups ->
                    // Keep groups that already have a privacy rule or are already selected
                    val filteredGroups = groups.filter { g -> g.groupId in state.privacy?.edit?.groupIds.orEmpty() ||
                            g.groupId in state.privacy?.read?.groupIds.orEmpty() ||
                            g.groupId in state.selectedGroups.map { it.groupId } }
                        .map { g ->
                            g.copy(readOnly = g.groupId in state.privacy?.read?.groupIds.orEmpty(),
                                readWrite = g.groupId in state.privacy?.edit?.groupIds.orEmpty())
                        }
                    // GroupsLoaded replaces both groups and selectedGroups in State.
                    Effect.GroupsLoaded(groups, filteredGroups) }
                .startWith(Effect.NoEffect)
        }

        /**
         * Builds the new selection from the incoming list and matches by userId. Users already
         * selected keep their current entry and flags, while new ones default to both flags true.
         * Users missing from the incoming list drop out. Example: selected [a(readOnly)] and wish
         * [a, d] gives [a unchanged, d(true, true)].
         */
        private fun updateSelectedUsers(
            users: List<UserEntity>,
            selectedUsers: List<UserEntity>
        ): Observable<Effect> = users.map { user ->
            selectedUsers.firstOrNull { it.userId == user.userId } ?: user.copy(
                readOnly = true,
                readWrite = true)
        }.let { Observable.just(Effect.SelectedUsersUpdated(it)) }

        /**
         * Follows the same rules as updateSelectedUsers, matched by groupId. Existing groups keep
         * their flags, and new ones get both flags true.
         */
        private fun updateSelectedGroups(
            groups: List<UsersGroupEntity>,
            selectedGroups: List<UsersGroupEntity>
        ): Observable<Effect> = groups.map { group ->
            selectedGroups.firstOrNull { it.groupId == group.groupId } ?: group.copy(
                readOnly = true,
                readWrite = true)
        }.let { Observable.just(Effect.SelectedGroupsUpdated(it)) }

        /**
         * Drops every entry with the same userId. If none match, the selection comes back
         * unchanged in a new SelectedUsersUpdated.
         */
        private fun removeUser(user: UserEntity, users: List<UserEntity>): Observable<Effect> {
            return users.filter { it.userId != user.userId }
                .let { Effect.SelectedUsersUpdated(it) }
                .let { Observable.just(it) }
        }

        /**
         * Drops every entry with the same groupId. The group's flags are lost, so re-adding it
         * through updateSelectedGroups sets both flags to true.
         */
        private fun removeGroup(group: UsersGroupEntity, groups: List<UsersGroupEntity>): Observable<Effect> {
            return groups.filter { it.groupId != group.groupId }
                .let { Effect.SelectedGroupsUpdated(it) }
                .let { Observable.just(it) }
        }

        /**
         * The Reducer stores this user as selectedUser and opens the rules view.
         * changeUserPrivacyRules relies on that stored entry.
         */
        private fun showUserPrivacyRules(user: UserEntity): Observable<Effect> =
            Effect.UserPrivacyRulesShown(user).let { Observable.just(it) }

        /**
         * Maps over selectedUsers and replaces the flags only on the entry whose userId equals
         * selectedUser's. The rest are returned as they are.
         */
        private fun changeUserPrivacyRules(wish: Wish.ChangeUserPrivacyRules, state: State): Observable<Effect> =
            state.selectedUsers
                .map {
                    if (it.userId == state.selectedUser?.userId) {
                        it.copy(
                            readOnly = wish.readOnly,
                            readWrite = wish.readWrite
                        )
                    } else {
                        it
                    }
                }
                .let { Effect.UserPrivacyRulesChanged(it) }
                .let { Observable.just(it) }

        /**
         * The Reducer clears selectedUser and hides the rules view without changing any flags.
         */
        private fun hideUserPrivacyRules(): Observable<Effect> =
            Effect.UserPrivacyRulesHidden.let { Observable.just(it) }

        /**
         * Stores the group as selectedGroup, which changeGroupPrivacyRules matches against.
         */
        private fun showGroupPrivacyRules(group: UsersGroupEntity): Observable<Effect> =
            Effect.GroupPrivacyRulesShown(group).let { Observable.just(it) }

        /**
         * Replaces the flags only on the entry whose groupId equals selectedGroup's. The Reducer
         * then clears selectedGroup and hides the view.
         */
        private fun changeGroupPrivacyRules(wish: Wish.ChangeGroupPrivacyRules, state: State): Observable<Effect> =
            state.selectedGroups
                .map {
                    if (it.groupId == state.selectedGroup?.groupId) {
                        it.copy(
                            readOnly = wish.readOnly,
                            readWrite = wish.readWrite
                        )
                    } else {
                        it
                    }
                }
                .let { Effect.GroupPrivacyRulesChanged(it) }
                .let { Observable.just(it) }

        /**
         * The Reducer clears selectedGroup and hides the view, leaving the selection as it is.
         */
        private fun hideGroupPrivacyRules(): Observable<Effect> =
            Effect.GroupPrivacyRulesHidden.let { Observable.just(it) }

        /**
         * Sends contactId, PrivacyType.Custom and both selected lists with their flags. The
         * returned contact becomes PrivacyRulesSaved, which ends loading and is published as
         * SaveClicked. LoadingStarted goes out first so the screen shows progress.
         */
        private fun savePrivacyRules(state: State): Observable<Effect> {
            return updateContactPrivacyUseCase(
                state.contactId,
                PrivacyType.Custom,
                state.selectedUsers,
                state.selectedGroups
            )
                .toObservable()
                .map<Effect> { Effect.PrivacyRulesSaved(it) }
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Emitted so that news-only wishes still pass through the Reducer and the NewsPublisher.
         */
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    /**
     * The wish type is checked first, so AddUser, AddGroup and NavigateBack always produce News.
     * For every other wish, News comes only from a PrivacyRulesSaved effect. This means
     * LoadingStarted, from the same save wish, yields null.
     */
    object NewsPublisher: (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when (wish) {
            is Wish.AddUser -> News.AddUserClicked(state.selectedUsers, state.ownerId?.let { listOf(it) } ?: emptyList())
            is Wish.AddGroup -> News.AddGroupClicked(state.selectedGroups)
            is Wish.NavigateBack -> News.BackClicked
            else -> when (effect) {
                is Effect.PrivacyRulesSaved -> News.SaveClicked(effect.contact)
                else -> null
            }
        }
    }

    /**
     * Each effect updates only its own fields. UserPrivacyRulesChanged hides the view but keeps
     * selectedUser, while GroupPrivacyRulesChanged also clears selectedGroup. GroupsLoaded leaves
     * isLoading as it is, and NoEffect returns the same State.
     */
    object Reducer: (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.UsersLoaded -> state.copy(users = effect.users, selectedUsers = effect.selectedUsers, isLoading = false)
                is Effect.GroupsLoaded -> state.copy(groups = effect.groups, selectedGroups = effect.selectedGroups)
                is Effect.SelectedUsersUpdated -> state.copy(selectedUsers = effect.users)
                is Effect.SelectedGroupsUpdated -> state.copy(selectedGroups = effect.groups)
                is Effect.UserPrivacyRulesShown -> state.copy(
                    selectedUser = effect.user,
                    userPrivacyRulesVisible = true
                )
                is Effect.UserPrivacyRulesChanged -> state.copy(
                    selectedUsers = effect.users,
                    userPrivacyRulesVisible = false
                )
                is Effect.UserPrivacyRulesHidden -> state.copy(
                    selectedUser = null,
                    userPrivacyRulesVisible = false
                )
                is Effect.GroupPrivacyRulesShown -> state.copy(
                    selectedGroup = effect.group,
                    groupPrivacyRulesVisible = true
                )
                is Effect.GroupPrivacyRulesChanged -> state.copy(
                    selectedGroups = effect.groups,
                    selectedGroup = null,
                    groupPrivacyRulesVisible = false
                )
                is Effect.GroupPrivacyRulesHidden -> state.copy(
                    selectedGroup = null,
                    groupPrivacyRulesVisible = false
                )
                is Effect.PrivacyRulesSaved -> state.copy(isLoading = false)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                is Effect.ClearErrors -> state.copy(error = null)
                is Effect.NoEffect -> state
            }
    }
}
