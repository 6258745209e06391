/*
 * Runs the contact form as an MVI feature: every wish, including the two the bootstrapper sends at
 * start, goes unchanged to the Actor. The Actor turns it, with the current State, into a stream of
 * effects delivered on the main thread. The Reducer folds each effect into State, and the
 * NewsPublisher turns some wish/effect pairs into one-off News read by the bindings. State.fields
 * is the flat field list shared by loading, where the Reducer builds it from the tabs, by page
 * edits merged by id, and by saving, which validates and sends it. Saving a new contact may stop
 * at a duplicate list that waits for a merge or skip wish.
 */
package com.prilelin.client.features.addeditcontact

import android.util.Patterns
import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.entities.AttachmentEntity
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactTabEntity
import com.prilelin.client.domain.entities.ContactTabMemberEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.DataFieldsGroupMemberEntity
import com.prilelin.client.domain.entities.DossierEntity
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.DomainValidationError
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.domain.errors.MaxItemCountSelectedError
import com.prilelin.client.domain.usecases.CreateContactUseCase
import com.prilelin.client.domain.usecases.FindContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.GetAllUsersUseCase
import com.prilelin.client.domain.usecases.GetContactFromVcardUseCase
import com.prilelin.client.domain.usecases.GetContactSummaryUseCase
import com.prilelin.client.domain.usecases.GetContactsFieldsUseCase
import com.prilelin.client.domain.usecases.MergeContactDuplicatesUseCase
import com.prilelin.client.domain.usecases.UpdateContactAvatarUseCase
import com.prilelin.client.domain.usecases.UpdateContactUseCase
import com.prilelin.client.features.addeditcontact.AddEditContactFeature.Effect
import com.prilelin.client.features.addeditcontact.AddEditContactFeature.News
import com.prilelin.client.features.addeditcontact.AddEditContactFeature.State
import com.prilelin.client.features.addeditcontact.AddEditContactFeature.Wish
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.UUID

/**
 * The contact form: it loads the tabs of contact fields with the values of the contact being
 * edited (or of the vCard or dossier it starts from), keeps the fields its pages change, and on
 * save creates or updates the contact. A new contact is checked for duplicates first, which may be
 * merged into it.
 */
class AddEditContactFeature(
    state: State,
    getContactSummaryUseCase: GetContactSummaryUseCase,
    getContactsFieldsUseCase: GetContactsFieldsUseCase,
    getContactFromVcardUseCase: GetContactFromVcardUseCase,
    getAllUsersUseCase: GetAllUsersUseCase,
    createContactUseCase: CreateContactUseCase,
    updateContactUseCase: UpdateContactUseCase,
    updateContactAvatarUseCase: UpdateContactAvatarUseCase,
    findContactDuplicatesUseCase: FindContactDuplicatesUseCase,
    mergeContactDuplicatesUseCase: MergeContactDuplicatesUseCase
) : BaseFeature<Wish, Wish, Effect, State, News>(
    initialState = state,
    bootstrapper = Bootstrapper,
    wishToAction = { it },
    actor = Actor(
        getContactSummaryUseCase = getContactSummaryUseCase,
        getContactsFieldsUseCase = getContactsFieldsUseCase,
        getContactFromVcardUseCase = getContactFromVcardUseCase,
        getAllUsersUseCase = getAllUsersUseCase,
        createContactUseCase = createContactUseCase,
        updateContactUseCase = updateContactUseCase,
        updateContactAvatarUseCase = updateContactAvatarUseCase,
        findContactDuplicatesUseCase = findContactDuplicatesUseCase,
        mergeContactDuplicatesUseCase = mergeContactDuplicatesUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    // Wishes are used directly as actions, since wishToAction is the identity.
    sealed class Wish {
        object LoadContactFields : Wish()
        object LoadUsers : Wish()
        /**
         * Carries one page's whole field list, not only the changed fields.
         */
        class ChangeFields(val fields: List<DataFieldMemberEntity>) : Wish()
        class AddAvatar(val attachment: AttachmentEntity) : Wish()
        class UpdateContact(val contact: ContactEntity) : Wish()
        object SaveContact : Wish()
        /**
         * With isSelected true the contact is removed from the chosen list; with false it is
         * added, within the limit.
         */
        class ChooseContactDuplicate(val contact: ContactEntity, val isSelected: Boolean) : Wish()
        object MergeContactDuplicates : Wish()
        object SkipMergingDuplicates : Wish()
        /**
         * Changes no state; the NewsPublisher turns it into News.BackClicked.
         */
        object CloseScreen : Wish()
    }

    sealed class Effect {
        /**
         * Leaves State unchanged but still reaches the NewsPublisher with its wish, which is how
         * CloseScreen produces news.
         */
        object NoEffect : Effect()
        object LoadingStarted : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        class UsersLoaded(val users: List<UserEntity>) : Effect()
        class ContactFieldsLoaded(
            val tabs: List<ContactTabEntity>,
            val contact: ContactEntity?,
            val photoPath: String?,
            val socialProfileAvatars: List<Pair<SocialNetworksType, String>>
        ) : Effect()
        /**
         * Holds the complete merged field list that replaces State.fields.
         */
        class FieldsChanged(val fields: List<DataFieldMemberEntity>) : Effect()
        class AvatarAdded(val attachment: AttachmentEntity) : Effect()
        class ContactUpdated(val contact: ContactEntity) : Effect()
        class DuplicatesFound(val duplicates: List<ContactEntity>) : Effect()
        /**
         * Holds the whole new chosen list, not a single change.
         */
        class DuplicatesChosen(val duplicates: List<ContactEntity>) : Effect()
        object DuplicatesHidden : Effect()
        class ContactSaved(val contact: ContactEntity) : Effect()
        /**
         * The Reducer ignores it; it exists only for the NewsPublisher.
         */
        class ContactFieldsEdited(val fields: List<DataFieldMemberEntity>) : Effect()
    }

    /**
     * The first eight values come from the screen that opened the form. fields holds every field
     * of every tab as the pages last reported it.
     */
    data class State(
        val screenType: ScreenType,
        val contactType: ContactType,
        val selectedTabId: String?,
        val contact: ContactEntity?,
        val dossier: DossierEntity?,
        val pipelineId: String?,
        val workflowDataFields: List<DataFieldMemberEntity>,
        val vCardUri: String?,
        val tabs: List<ContactTabEntity> = emptyList(),
        val fields: List<DataFieldMemberEntity> = emptyList(),
        val users: List<UserEntity> = emptyList(),
        val photoPath: String? = null,
        val socialProfileAvatars: List<Pair<SocialNetworksType, String>> = emptyList(),
        val avatar: AttachmentEntity? = null,
        val duplicates: List<ContactEntity> = emptyList(),
        val chosenDuplicates: List<ContactEntity> = emptyList(),
        val maxContactCount: Int = MAX_MERGE_CONTACT_COUNT,
        val isDuplicatesVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    // ContactFieldsEdited is the Custom screen's result. It takes the avatar from State because
    // nothing is saved.
    sealed class News {
        object BackClicked : News()
        class ContactCreated(val contact: ContactEntity) : News()
        class ContactUpdated(val contact: ContactEntity) : News()
        class ContactFieldsEdited(val fields: List<DataFieldMemberEntity>, val avatar: AttachmentEntity?) : News()
    }

    object Bootstrapper : () -> Observable<Wish> {
        /**
         * LoadContactFields is emitted before LoadUsers, but the Actor runs each one as its own
         * stream, so either may finish first.
         */
        override fun invoke(): Observable<Wish> = Observable.fromArray(Wish.LoadContactFields, Wish.LoadUsers)
    }

    class Actor(
        private val getContactSummaryUseCase: GetContactSummaryUseCase,
        private val getContactsFieldsUseCase: GetContactsFieldsUseCase,
        private val getContactFromVcardUseCase: GetContactFromVcardUseCase,
        private val getAllUsersUseCase: GetAllUsersUseCase,
        private val createContactUseCase: CreateContactUseCase,
        private val updateContactUseCase: UpdateContactUseCase,
        private val updateContactAvatarUseCase: UpdateContactAvatarUseCase,
        private val findContactDuplicatesUseCase: FindContactDuplicatesUseCase,
        private val mergeContactDuplicatesUseCase: MergeContactDuplicatesUseCase
    ) : (State, Wish) -> Observable<out Effect> {

        /**
         * Each branch builds its effects from the state as it was when the wish arrived. Error
         * handling and the main-thread switch at the end apply to all branches.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> {
            val effects: Observable<Effect> = when (wish) {
                Wish.LoadContactFields -> loadContactFields(state)
                // Emits NoEffect first, so the state is published once before the users arrive.
                Wish.LoadUsers -> getAllUsersUseCase()
                    .map<Effect> { Effect.UsersLoaded(it) }
                    .startWith(Effect.NoEffect)
                is Wish.ChangeFields -> Observable.just(Effect.FieldsChanged(mergeFields(state.fields, wish.fields)))
                is Wish.AddAvatar -> Observable.just(Effect.AvatarAdded(wish.attachment))
                is Wish.UpdateContact -> Observable.just(Effect.ContactUpdated(wish.contact))
                // Validation comes first; then the screen type decides whether the result is
                // returned as edited fields, updated or created.
                Wish.SaveContact -> saveContact(state)
                is Wish.ChooseContactDuplicate -> chooseDuplicate(state, wish.contact, wish.isSelected)
                // Merging keeps the new contact and merges the chosen duplicates into it.
                Wish.MergeContactDuplicates -> createContact(state, state.chosenDuplicates.map { it.id })
                    .startWith(Effect.DuplicatesHidden)
                // Creates the contact without merging. The duplicate list is hidden first but
                // stays in State.
                Wish.SkipMergingDuplicates -> createContact(state, emptyList())
                    .startWith(Effect.DuplicatesHidden)
                // The news for back comes from the NewsPublisher seeing this wish.
                Wish.CloseScreen -> Observable.just(Effect.NoEffect)
            }
            // Hands ClearErrors and an ErrorOccurred wrapper to the project's onError helper, so
            // use-case failures and validation errors such as EmailValidationError or
            // MaxItemCountSelectedError reach the Reducer. There ErrorOccurred also switches
            // loading off.
            return effects
                .onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * The contact being edited is read again with its dossier (for the social photos); a vCard
         * gives a contact and its photo; a dossier gives its values and photo. Then the tabs of
         * fields are loaded and filled with that contact's values.
         */
        private fun loadContactFields(state: State): Observable<Effect> {
            // Each source yields the contact, its photo path and the social avatars; the first
            // case that matches wins.
            val contactSource: Single<Triple<ContactEntity?, String?, List<Pair<SocialNetworksType, String>>>> = when {
                // Reads the contact again by id, and its photo comes from that fresh contact's
                // avatarUrl.
                state.screenType == ScreenType.Edit && state.contact != null ->
                    getContactSummaryUseCase(state.contact.id).map { summary ->
                        Triple(summary.contact, summary.contact.avatarUrl, socialProfileAvatars(summary.dossier))
                    }
                // A vCard without fields gives a null contact, so the form opens empty but keeps
                // the vCard's photo.
                !state.vCardUri.isNullOrEmpty() ->
                    getContactFromVcardUseCase(state.vCardUri).map { (contact, photoPath) ->
                        Triple(contact.takeIf { it.fields.isNotEmpty() }?.copy(recordType = state.contactType), photoPath, emptyList())
                    }
                // This contact has an empty id and no fields, only a type and the dossier's
                // avatar. fieldValues fills in the dossier's values, and only on the Custom
                // screen.
                state.dossier != null ->
                    Single.just(Triple(
                        ContactEntity("", recordType = state.contactType, avatarUrl = state.dossier.avatarUrl),
                        state.dossier.avatarUrl,
                        socialProfileAvatars(state.dossier)
                    ))
                else -> Single.just(Triple(state.contact, state.contact?.avatarUrl, emptyList()))
            }
            // Fields are fetched only after the contact source succeeds, so a failure of either
            // ends in ErrorOccurred. LoadingStarted goes out first.
            return contactSource
                .flatMap { (contact, photoPath, avatars) ->
                    getContactsFieldsUseCase().map { tabs ->
                        Effect.ContactFieldsLoaded(contactTabs(tabs, state, contact), contact, photoPath, avatars) as Effect
                    }
                }
                .toObservable()
                .startWith(Effect.LoadingStarted)
        }

        /**
         * Networks without an avatar url are dropped; a null dossier or null profiles give an
         * empty list.
         */
        private fun socialProfileAvatars(dossier: DossierEntity?): List<Pair<SocialNetworksType, String>> =
            dossier?.socialProfiles?.getSocialProfileAvatars()?.mapNotNull { (network, url) -> url?.let { network to it } }
                ?: emptyList()

        /**
         * The tabs of this contact type. As on the contact's data screen, the grouped tabs
         * (contact info, lead details...) are shown inside the personal or company info tab when
         * there is one. The workflow's fields join the first tab as their own group. Every value
         * of the contact becomes its own field, so each can be edited, deleted or made primary.
         */
        private fun contactTabs(tabs: List<ContactTabEntity>, state: State, contact: ContactEntity?): List<ContactTabEntity> {
            val typeTabs = tabs.filter { tab -> tab.contactTypes.any { it == state.contactType } }
            // Decides whether grouped tabs are folded into an info tab or kept as their own tabs.
            val hasInfoTab = typeTabs.any { it.tabName in ContactTabEntity.filteredTabsNames }
            // Example: with tabs [A, B, C], A in filteredTabsNames and B in groupedTabsNames, B is
            // removed and its members are appended to A, giving [A+B, C]. Without a filtered tab,
            // [B, C] stay as they are.
            val shownTabs = typeTabs
                .filter { !hasInfoTab || it.tabName !in ContactTabEntity.groupedTabsNames }
                .map { tab ->
                    if (tab.tabName in ContactTabEntity.filteredTabsNames) {
                        // Members are appended in the order of groupedTabsNames. Every filtered
                        // tab gets all of them.
                        tab.copy(members = tab.members + ContactTabEntity.groupedTabsNames.flatMap { name ->
                            typeTabs.firstOrNull { it.tabName == name }?.members.orEmpty()
                        })
                    } else {
                        tab
                    }
                }
                .mapIndexed { index, tab ->
                    if (index == 0 && state.workflowDataFields.isNotEmpty()) {
                        // The group takes its name and id from the first workflow field and holds
                        // all workflow fields. It is added only to the first tab left after the
                        // folding above.
                        val workflowField = state.workflowDataFields.first()
                        tab.copy(members = tab.members + ContactTabMemberEntity(
                            group = DataFieldsGroupMemberEntity(
                                name = workflowField.groupName.orEmpty(),
                                fields = state.workflowDataFields.toMutableList(),
                                groupId = workflowField.groupId
                            )
                        ))
                    } else {
                        tab
                    }
                }
            // Groups stay one member each, with their fields expanded inside; a plain field can
            // become several members; anything else passes unchanged.
            return shownTabs.map { tab ->
                tab.copy(members = tab.members.flatMap { member ->
                    when {
                        // Passing the group's fields lets fieldValues see sibling fields with the
                        // same name.
                        member.group != null -> listOf(member.copy(group = member.group.copy(
                            fields = member.group.fields.flatMap { fieldValues(it, state, contact, member.group.fields) }.toMutableList()
                        )))
                        // A plain field is its own group here, so it never splits values by
                        // modifier.
                        member.field != null -> fieldValues(member.field, state, contact, listOf(member.field)).map { ContactTabMemberEntity(field = it) }
                        else -> listOf(member)
                    }
                })
            }
        }

        /**
         * One copy of the field per value it has: from the contact by the field's name (where the
         * group holds a field of that name per modifier, by its modifier too), or from the
         * dossier. The first copy keeps the field's id and the others get new ones. A field with
         * no value stays as it is.
         */
        private fun fieldValues(field: DataFieldMemberEntity, state: State, contact: ContactEntity?, group: List<DataFieldMemberEntity>): List<DataFieldMemberEntity> {
            // Example: a group with two "phone" fields, modifiers work and home, gives each only
            // the entries with its own modifier. A lone "phone" field takes all phone entries.
            val perModifier = group.count { it.name == field.name } > 1
            val entries: List<FieldEntity> = contact?.fields?.get(field.name).orEmpty().filter { !perModifier || it.modifier == field.modifier }
            val values: List<Triple<String, String, Boolean>> = when {
                // Employment fields show the entry's companyValue instead of its value; a null
                // becomes an empty string.
                entries.isNotEmpty() -> entries.map { entry ->
                    Triple(
                        entry.modifier,
                        (if (field.isContactEmploymentField()) entry.companyValue else entry.value).orEmpty(),
                        entry.isPrimary
                    )
                }
                // Dossier values are used only on the Custom screen and only when the contact has
                // no values at all. Each one keeps the field's own modifier and is not primary.
                state.dossier != null && state.screenType == ScreenType.Custom && contact?.fields.isNullOrEmpty() ->
                    state.dossier.getFieldValueByName(field.name, true).orEmpty().map { Triple(field.modifier, it, false) }
                else -> emptyList()
            }
            // A field with no value keeps its own id and stays one entry.
            if (values.isEmpty()) return listOf(field.copy())
            // The first primary value is stored on every copy; it is null when no entry is
            // primary.
            val primaryValue = values.firstOrNull { it.third }?.second
            // Example: entries (work, "a", false) and (home, "b", true) give two copies. The first
            // keeps fieldId, with modifier work and value ["a"]; the second gets a random id, with
            // home and ["b"]. Both have primaryValue "b". An empty modifier falls back to the
            // field's own.
            return values.mapIndexed { index, (modifier, value, _) ->
                field.copy(
                    fieldId = if (index == 0) field.fieldId else UUID.randomUUID().toString(),
                    modifier = modifier.ifEmpty { field.modifier },
                    value = listOf(value),
                    primaryValue = primaryValue
                )
            }
        }

        /**
         * A page reports all of its fields: they take the place of the fields with the same ids,
         * where the first of them stood; fields new to the form go there too.
         */
        private fun mergeFields(fields: List<DataFieldMemberEntity>, changed: List<DataFieldMemberEntity>): List<DataFieldMemberEntity> {
            val changedIds = changed.map { it.fieldId }.toSet()
            // The index of the first existing field that the page reports again, or the end of the
            // list when none is.
            val position = fields.indexOfFirst { it.fieldId in changedIds }.takeIf { it >= 0 } ?: fields.size
            val kept = fields.filterIndexed { index, field -> index < position && field.fieldId !in changedIds }
            val rest = fields.filterIndexed { index, field -> index >= position && field.fieldId !in changedIds }
            // Example: fields [a, b, c, d] and changed [c', e] give position 2, kept [a, b] and
            // rest [d], so the result is [a, b, c', e, d]. A changed id that appears after
            // position is dropped from rest, so no id appears twice.
            return kept + changed + rest
        }

        /**
         * Emails and domains are checked first. A new contact is then checked for duplicates;
         * when there are some, the user chooses to merge them or to skip.
         */
        private fun saveContact(state: State): Observable<Effect> {
            // Removed fields and empty groups are left out of validation and the duplicate search
            // only. Create, update and the Custom result still receive the whole State.fields.
            val fields = state.fields.filter { !it.isRemoved && !it.isEmptyGroup }
            // Every non-empty value is checked, and a single bad one fails the save.
            val invalidEmail = fields.any { field ->
                field.isEmailField() && field.value.orEmpty().any { it.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(it).matches() }
            }
            val invalidDomain = fields.any { field ->
                field.isDomainField() && field.value.orEmpty().any { it.isNotEmpty() && !Patterns.DOMAIN_NAME.matcher(it).matches() }
            }
            // An email error is reported before a domain error. Both stop the save before any
            // request.
            return when {
                invalidEmail -> Observable.error(EmailValidationError())
                invalidDomain -> Observable.error(DomainValidationError())
                state.screenType == ScreenType.Custom -> Observable.just(Effect.ContactFieldsEdited(state.fields))
                // An Edit screen without a contact falls through to the create path.
                state.screenType == ScreenType.Edit && state.contact != null -> updateContact(state, state.contact)
                else -> findContactDuplicatesUseCase(state.contactType.toString(), contactFields(fields))
                    .flatMapObservable { duplicates ->
                        if (duplicates.isEmpty()) createContact(state, emptyList())
                        else Observable.just<Effect>(Effect.DuplicatesFound(duplicates))
                    }
                    .startWith(Effect.LoadingStarted)
            }
        }

        /**
         * Only each field's first value is sent, and fields whose first value is null or empty are
         * dropped. Example: phone(work, ["1"]), phone(home, ["2"]) and email(work, []) give
         * {phone: [work "1", home "2"]}.
         */
        private fun contactFields(fields: List<DataFieldMemberEntity>): Map<String, List<FieldEntity>> =
            fields.filter { !it.value?.firstOrNull().isNullOrEmpty() }
                .groupBy { it.name }
                .mapValues { (_, values) -> values.map { FieldEntity(it.name, it.modifier, it.value?.firstOrNull()) } }

        /**
         * The avatar picked in the form, or the picture's url the form was given, is set once the
         * contact exists.
         */
        private fun createContact(state: State, duplicateIds: List<String>): Observable<Effect> =
            createContactUseCase(state.contactType, state.fields)
                .flatMap { contact ->
                    val avatarUrl = state.contact?.avatarUrl
                    // The contact is created first, because the avatar call needs its id. A merge,
                    // when there is one, runs last, and its result is what is reported.
                    when {
                        // A picture picked in the form wins over the url of the contact the form
                        // started from, such as a dossier's avatar set while loading.
                        state.avatar != null -> updateContactAvatarUseCase(contact.id, state.avatar.dataId).map { contact.copy(avatarUrl = it) }
                        !avatarUrl.isNullOrEmpty() -> updateContactAvatarUseCase(contact.id, avatarUrl = avatarUrl).map { contact.copy(avatarUrl = it) }
                        else -> Single.just(contact)
                    }
                }
                .flatMap { contact ->
                    if (duplicateIds.isEmpty()) Single.just(contact)
                    else mergeContactDuplicatesUseCase(contact.id, duplicateIds)
                }
                .map<Effect> { Effect.ContactSaved(it) }
                .toObservable()
                .startWith(Effect.LoadingStarted)

        /**
         * Only a picture picked in the form is sent; the contact's existing avatarUrl is not sent
         * again.
         */
        private fun updateContact(state: State, contact: ContactEntity): Observable<Effect> =
            updateContactUseCase(contact.id, state.fields)
                .flatMap { updated ->
                    state.avatar?.let { avatar ->
                        updateContactAvatarUseCase(updated.id, avatar.dataId).map { updated.copy(avatarUrl = it) }
                    } ?: Single.just(updated)
                }
                .map<Effect> { Effect.ContactSaved(it) }
                .toObservable()
                .startWith(Effect.LoadingStarted)

        /**
         * At most maxContactCount duplicates can be merged at once.
         */
        private fun chooseDuplicate(state: State, contact: ContactEntity, isSelected: Boolean): Observable<Effect> =
            when {
                isSelected -> Observable.just(Effect.DuplicatesChosen(state.chosenDuplicates.filterNot { it.id == contact.id }))
                // The limit is checked only when adding. With maxContactCount 3 and three chosen,
                // a fourth gives MaxItemCountSelectedError, while removing a contact is always
                // allowed.
                state.chosenDuplicates.size >= state.maxContactCount -> Observable.error(MaxItemCountSelectedError())
                else -> Observable.just(Effect.DuplicatesChosen(state.chosenDuplicates + contact))
            }
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                Effect.NoEffect -> state
                // Loading is switched off by ContactFieldsLoaded, DuplicatesFound, ContactSaved or
                // ErrorOccurred.
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                // Clears only the error and leaves isLoading as it is.
                Effect.ClearErrors -> state.copy(error = null)
                is Effect.UsersLoaded -> state.copy(users = effect.users)
                is Effect.ContactFieldsLoaded -> state.copy(
                    tabs = effect.tabs,
                    fields = effect.tabs.flatMap { it.getFields() },
                    contact = effect.contact,
                    photoPath = effect.photoPath,
                    socialProfileAvatars = effect.socialProfileAvatars,
                    // Without a tab asked for, the form opens on its first tab.
                    selectedTabId = state.selectedTabId ?: effect.tabs.firstOrNull()?.tabId,
                    isLoading = false
                )
                is Effect.FieldsChanged -> state.copy(fields = effect.fields)
                is Effect.AvatarAdded -> state.copy(avatar = effect.attachment)
                is Effect.ContactUpdated -> state.copy(contact = effect.contact)
                is Effect.DuplicatesFound -> state.copy(
                    duplicates = effect.duplicates,
                    chosenDuplicates = emptyList(),
                    isDuplicatesVisible = true,
                    isLoading = false
                )
                is Effect.DuplicatesChosen -> state.copy(chosenDuplicates = effect.duplicates)
                // Duplicates and the chosen ones stay in State and are only hidden.
                Effect.DuplicatesHidden -> state.copy(isDuplicatesVisible = false)
                is Effect.ContactSaved -> state.copy(contact = effect.contact, isLoading = false)
                is Effect.ContactFieldsEdited -> state
            }
    }

    // Called for each effect together with the wish that produced it; most pairs give no news.
    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when {
                wish == Wish.CloseScreen -> News.BackClicked
                // The screen type alone decides between updated and created news.
                effect is Effect.ContactSaved && state.screenType == ScreenType.Edit -> News.ContactUpdated(effect.contact)
                effect is Effect.ContactSaved -> News.ContactCreated(effect.contact)
                effect is Effect.ContactFieldsEdited -> News.ContactFieldsEdited(effect.fields, state.avatar)
                else -> null
            }
    }

    companion object {
        /**
         * The default maxContactCount, used as the merge limit in chooseDuplicate.
         */
        const val MAX_MERGE_CONTACT_COUNT = 3
    }
}
