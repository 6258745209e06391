package com.prilelin.client.features.newdealdetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.datetime.getTodayDealDate
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.domain.entities.PrivacyType
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.usecases.DeleteActivityUseCase
import com.prilelin.client.domain.usecases.LostNewDealUseCase
import com.prilelin.client.domain.usecases.UndoNewDealUseCase
import com.prilelin.client.domain.usecases.UpdateNewDealUseCase
import com.prilelin.client.domain.usecases.WonNewDealUseCase
import io.reactivex.Observable

/**
 * Wish is used directly as the Action type, because wishToAction is the identity. Every wish
 * therefore reaches the Actor unchanged.
 */
class NewDealDetailsFeature : BaseFeature<Wish, Wish, Effect, State, News>(
        wishToAction = { it },
        initialState = State(),
        actor = Actor(
                deleteActivityUseCase = Injector.appComponent.deleteActivityUseCase(),
                wonDealUseCase = Injector.appComponent.wonNewDealUseCase(),
                lostDealUseCase = Injector.appComponent.lostNewDealUseCase(),
                undoNewDealUseCase = Injector.appComponent.undoNewDealUseCase(),
                updateDealUseCase = Injector.appComponent.updateNewDealUseCase()
        ),
        reducer = Reducer(),
        newsPublisher = NewsPublisher()
) {

    // Wishes come from the screen. Only those matched in Actor.invoke produce anything other than
    // NoEffect.
    sealed class Wish {
        object OpenMedia : Wish()
        object Call : Wish()

        object LoadLocalDeal : Wish()
        data class LoadDeal(val source: DealDetailsSourceType) : Wish()
        data class Deleted(val deletedDealUid: DealUid) : Wish()

        object Won : Wish()
        data class WonWithReason(val reason: String, val amount: String, val date: String) : Wish()

        object ShowWonReason : Wish()
        object CancelWonReason : Wish()
        data class ChangeWonReason(val reason: String) : Wish()
        data class ChangeWonAmount(val amount: String) : Wish()
        data class ChangeWonDate(val date: String) : Wish()

        object Lost : Wish()
        data class LostWithReason(val reason: String, val notes: String, val date: String) : Wish()
        object Undo : Wish()
        object Delete : Wish()

        object ShowOptionsMenu : Wish()
        object HideOptionsMenu : Wish()

        object ShowStages : Wish()
        object HideStages : Wish()
        data class RefreshAndUpdateStages(val deal: NewDealEntity) : Wish()

        object ShowLostReason : Wish()
        object CancelLostReason : Wish()
        data class ChangeLostReason(val reason: String) : Wish()
        data class ChangeLostDate(val date: String) : Wish()

        data class ChangeDealName(val name: String) : Wish()
        data class ChangeDealOwner(val owner: DealOwner) : Wish()
        data class ChangeDealPrivacy(val privacy: PrivacyEntity) : Wish()
        data class ChangeDealStage(val categoryId: String?, val stageId: String?) : Wish()
        data class ChangeDealProbability(val probability: String) : Wish()
        data class ChangeDealDescription(val description: String) : Wish()
        data class ChangeDealCloseDate(val date: String) : Wish()
        data class ChangeDealAmount(
            val value: String,
            val currencyId: String,
            val currencyCode: String
        ) : Wish()

        data class UpdateDealField(val field: NewDealPipelineFieldEntity) : Wish()

        object Save : Wish()

        object CallContact : Wish()
        object EditContact : Wish()
        object ClearContactDetail : Wish()
        object EditDealCustomField : Wish()

        data class ViewRelatedContact(val contact: NewDealRelatedContactEntity) : Wish()
        data class RelatedContactsChanged(val contacts: List<RelatedContactEntity>) : Wish()
        data class RemoveRelatedContact(val contact: NewDealRelatedContactEntity) : Wish()

        object ShowMoreOrLessRelatedContacts : Wish()

        object ShowTagsPicker : Wish()
        data class TagsChanged(val tags: List<TagEntity>) : Wish()
        data class RemoveTag(val tag: TagEntity) : Wish()

        data class CloseAddRelatedContactForm(
            val isContactCreated: Boolean = false
        ) : Wish()

        object ShowScheduleActivityMenu : Wish()
        object HideScheduleActivityMenu : Wish()

        data class NoteTypeSelected(val noteType: NoteOutcomeType) : Wish()

        object ShowLogActivityMenu : Wish()
        object HideLogActivityMenu : Wish()

        object HideActivityMenu : Wish()

        data class ShowActivityOptionsMenu(
            val id: String?,
            val nestedId: String?,
            val type: ActivityType?
        ) : Wish()

        object HideActivityOptionsMenu : Wish()

        data class DeleteActivity(
            val id: String,
            val nestedId: String?,
            val type: ActivityType
        ) : Wish()

        data class SaveRelatedContacts(val relatedContacts: List<RelatedContactEntity>,
                                       val tags: List<TagEntity>) : Wish()

        object ShowAddRelatedContactDropdown : Wish()
        object HideAddRelatedContactDropdown : Wish()
        data class UpdateRelatedContactNote(val contact: RelatedContactEntity, val note: String) : Wish()

        data class AddLocalContact(val contact: RelatedContactEntity) : Wish()

        object ShowReportWonDate : Wish()
        object HideReportWonDate : Wish()

        object ShowReportLostDate : Wish()
        object HideReportLostDate : Wish()
    }

    // Effects are what the Actor emits and the Reducer consumes. NoEffect marks a wish that needed
    // no state change.
    sealed class Effect {
        object LoadingStarted : Effect()
        data class LoadingFinished(val deal: NewDealEntity?) : Effect()
        object DealDeleted : Effect()

        object WonReasonShown : Effect()
        object WonReasonCanceled : Effect()

        object LostReasonShown : Effect()
        object LostReasonCanceled : Effect()

        object OptionsMenuShown : Effect()
        object OptionsMenuHidden : Effect()

        object StagesShown : Effect()
        object StagesHidden : Effect()

        object EditDealFieldStarted : Effect()
        data class UpdateDealFieldStarted(val field: NewDealPipelineFieldEntity) : Effect()

        object EditDealFieldFinished : Effect()
        object UpdateDealFieldFinished : Effect()

        data class DealSaved(val deal: NewDealEntity) : Effect()
        data class DealLoaded(val deal: NewDealEntity) : Effect()

        data class RelatedContactsChanged(val contacts: List<RelatedContactEntity>) : Effect()
        data class TagsChanged(val tags: List<TagEntity>) : Effect()

        object MoreRelatedContactsShown : Effect()
        object MoreRelatedContactsHidden : Effect()

        object ScheduleActivityMenuShown : Effect()
        object ScheduleActivityMenuHidden : Effect()

        object LogActivityMenuShown : Effect()

        object LogActivityMenuHidden : Effect()

        object ActivityMenuHidden : Effect()

        data class ActivityOptionsMenuShown(val id: String?, val nestedId: String?, val type: ActivityType?) : Effect()
        object ActivityOptionsMenuHidden : Effect()
        data class ActivityDeleted(val id: String) : Effect()
        data class RelatedContactsLoaded(val relatedContacts: List<RelatedContactEntity>,
                                         val stageField: NewDealPipelineFieldEntity?) : Effect()

        object ShowAddRelatedContactDropdown : Effect()
        object HideAddRelatedContactDropdown : Effect()

        data class AddingLocalContact(val contact: RelatedContactEntity) : Effect()

        object ReportWonDateShown : Effect()
        object ReportWonDateHidden : Effect()

        object ReportLostDateShown : Effect()
        object ReportLostDateHidden : Effect()

        object NoEffect : Effect()
    }

    // Won and lost fields default to empty strings rather than null, so the expanded checks below
    // can test isNotEmpty directly.
    data class State(
            val dealId: String? = null,
            val name: String? = null,
            val description: String? = null,
            val privacy: PrivacyType? = null,
            val pipelineId: String? = null,
            val amount: String? = null,
            val deal: NewDealEntity? = null,
            val relatedContacts: List<RelatedContactEntity> = emptyList(),
            val tags: List<TagEntity> = emptyList(),
            val isFinal: Boolean = false,
            val standardFields: List<NewDealPipelineFieldEntity> = emptyList(),
            val dataFields: List<NewDealPipelineFieldEntity> = emptyList(),

            val wonReason: String = "",
            val wonAmount: String = "",
            val wonDate: String = "",

            val lostReason: String = "",
            val lostNotes: String = "",
            val lostDate: String = "",
            val newWonDate: Boolean = false,
            val newLostDate: Boolean = false,
            val isLoading: Boolean = false,
            val moreRelatedContactsShown: Boolean = false,

            val isScheduleActivityMenuShown: Boolean = false,

            val isLogActivityMenuShown: Boolean = false,

            val showActivityMenu: Boolean = false,

            val showAddRelatedContactDropdown: Boolean = false,

            val addingLocalContact: RelatedContactEntity? = null
    ) {
        /**
         * For example, with an empty reason, an empty amount and newWonDate false, the won form is
         * collapsed. Typing a single character in either field expands it.
         */
        val isWonReasonExpanded: Boolean
            get() = wonReason.isNotEmpty() || wonAmount.isNotEmpty() || newWonDate

        val isLostReasonExpanded: Boolean
            get() = lostReason.isNotEmpty() || lostNotes.isNotEmpty() || newLostDate
    }

    sealed class News

    // The Actor turns each Wish into a stream of Effects. Menu and toggle wishes map to one
    // immediate Effect. Deal changes go through a use case, and then the result is emitted as
    // DealLoaded or DealSaved.
    class Actor(
            private val deleteActivityUseCase: DeleteActivityUseCase,
            private val wonDealUseCase: WonNewDealUseCase,
            private val lostDealUseCase: LostNewDealUseCase,
            private val undoNewDealUseCase: UndoNewDealUseCase,
            private val updateDealUseCase: UpdateNewDealUseCase
    ) : Function2<State, Wish, Observable<out Effect>> {

        /**
         * Wishes not listed here, such as the local field edits, the load wishes and the menu
         * toggles for reports, reach the else branch and yield a single NoEffect, so any state
         * change for them has to happen elsewhere.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> = when (wish) {
            is Wish.WonWithReason -> wonDeal(state, wish.reason, wish.amount, wish.date)
            is Wish.Lost -> lostDeal(state)
            is Wish.LostWithReason -> lostDeal(state, wish.reason, wish.notes, wish.date)
            is Wish.Undo -> undoDeal(state)
            is Wish.Delete -> deleteDeal(state)
            is Wish.ShowOptionsMenu -> showOptionsMenu()
            is Wish.HideOptionsMenu -> hideOptionsMenu()
            is Wish.ShowStages -> showStages(state)
            is Wish.HideStages -> hideStages()
            is Wish.RefreshAndUpdateStages -> refreshDeal(state, wish.deal)
            is Wish.ShowWonReason -> showWonReason()
            is Wish.CancelWonReason -> cancelWonReason()
            is Wish.ShowLostReason -> showLostReason()
            is Wish.CancelLostReason -> cancelLostReason()
            is Wish.Save -> updateDeal(state)
            is Wish.RelatedContactsChanged -> changeRelatedContacts(wish.contacts)
            is Wish.RemoveRelatedContact -> removeRelatedContact(state, wish.contact)
            is Wish.TagsChanged -> changeTags(wish.tags)
            is Wish.SaveRelatedContacts -> updateDealRelatedData(state, wish.relatedContacts, wish.tags)
            is Wish.UpdateRelatedContactNote -> changeRelatedContactNote(state, wish.contact, wish.note)
            is Wish.ShowMoreOrLessRelatedContacts -> showMoreLessRelatedContacts(state)
            is Wish.ShowScheduleActivityMenu -> showScheduleActivityMenu()
            is Wish.HideScheduleActivityMenu -> hideScheduleActivityMenu()
            is Wish.ShowLogActivityMenu -> showLogActivityMenu()
            is Wish.HideLogActivityMenu -> hideLogActivityMenu()
            is Wish.HideActivityMenu -> hideActivityMenu()
            is Wish.ShowActivityOptionsMenu -> showActivityOptionsMenu(wish.id, wish.nestedId, wish.type)
            is Wish.HideActivityOptionsMenu -> hideActivityOptionsMenu()
            else -> noEffect()
        }

        /**
         * The explicit Effect type argument lets this Observable stand in for Observable<Effect>
         * in every elvis fallback and when branch.
         */
        private fun noEffect() = Observable.just<Effect>(Effect.NoEffect)

        private fun wonDeal(
            state: State,
            reason: String?,
            amount: String?,
            date: String?
        ): Observable<Effect> {
            // A null dealId means there is nothing to mark as won, so no use case runs and only
            // NoEffect is emitted. The same guard is used for lost, undo and delete.
            return state.dealId
                    ?.let { dealId ->
                        wonDealUseCase(
                            dealId = dealId,
                            date = date,
                            reason = reason,
                            amount = amount
                        )
                            .map<Effect> { deal ->
                                Effect.DealLoaded(
                                        deal = deal.copy(
                                        customFields = state.standardFields
                                    )
                                )
                            }
                            .startWith(Effect.LoadingStarted)
                    }
                    ?: noEffect()
        }

        /**
         * The defaults make a plain Lost wish report the deal lost with today's deal date and no
         * reason or notes. LostWithReason passes all three values explicitly.
         */
        private fun lostDeal(
            state: State,
            reason: String? = null,
            notes: String? = null,
            date: String? = getTodayDealDate()
        ): Observable<Effect> {
            // The use case result is converted with toObservable so it can be mapped and prefixed
            // with LoadingStarted like the won path.
            return state.dealId
                    ?.let { dealId ->
                        lostDealUseCase(dealId, date, reason, notes)
                                .toObservable()
                                .map<Effect> { deal ->
                                    Effect.DealLoaded(deal.copy(
                                            customFields = state.standardFields
                                    ))
                                }
                                .startWith(Effect.LoadingStarted)
                    }
                    ?: noEffect()
        }

        private fun undoDeal(state: State): Observable<Effect> {
            // The undone deal is emitted as DealLoaded with standardFields, after LoadingStarted,
            // just as for won and lost.
            return state.dealId
                    ?.let { dealId ->
                        undoNewDealUseCase(dealId)
                                .toObservable()
                                .map<Effect> { deal ->
                                    Effect.DealLoaded(deal.copy(
                                            customFields = state.standardFields
                                    ))
                                }
                                .startWith(Effect.LoadingStarted)
                    }
                    ?: noEffect()
        }

        /**
         * A deal is deleted through the activity delete use case, typed as NewDeal. DealDeleted is
         * emitted only after that Completable completes, and an error there ends the stream
         * without it.
         */
        private fun deleteDeal(state: State): Observable<Effect> {
            return state.dealId
                    ?.let { dealId ->
                        deleteActivityUseCase(dealId, ActivityType.NewDeal).andThen(
                            Observable.just<Effect>(Effect.DealDeleted)
                        ).startWith(Effect.LoadingStarted)
                    }
                    ?: noEffect()
        }

        private fun showOptionsMenu(): Observable<Effect> {
            return Observable.just(Effect.OptionsMenuShown)
        }

        private fun hideOptionsMenu(): Observable<Effect> {
            return Observable.just(Effect.OptionsMenuHidden)
        }

        /**
         * A final deal does not open the stage list. The wish is answered with NoEffect instead of
         * StagesShown.
         */
        private fun showStages(state: State): Observable<Effect> = Observable.just(
                when (state.isFinal) {
                    false -> Effect.StagesShown
                    true -> Effect.NoEffect
                }
        )

        private fun hideStages(): Observable<Effect> = Observable.just(Effect.StagesHidden)

        private fun showWonReason(): Observable<Effect> = Observable.just(Effect.WonReasonShown)

        private fun cancelWonReason(): Observable<Effect> =
                Observable.just(Effect.WonReasonCanceled)

        private fun showLostReason(): Observable<Effect> = Observable.just(Effect.LostReasonShown)

        private fun cancelLostReason(): Observable<Effect> =
                Observable.just(Effect.LostReasonCanceled)

        /**
         * This makes no use-case call. The given deal is emitted as saved, after its customFields
         * are swapped for the state's standardFields.
         */
        private fun refreshDeal(
            state: State,
            deal: NewDealEntity
        ): Observable<Effect> = Observable.just(Effect.DealSaved(deal = deal
                .copy(customFields = state.standardFields)
        )
        )

        /**
         * The deal is resent with its current values, and only the related contacts and tags are
         * replaced. Unlike Save, no customFields are passed. Without a loaded deal, NoEffect is
         * emitted.
         */
        private fun updateDealRelatedData(
            state: State,
            contacts: List<RelatedContactEntity>,
            tags: List<TagEntity>
        ): Observable<Effect> {
            return state.deal?.let { deal ->
                updateDealUseCase(
                        dealId = deal.dealId,
                        name = deal.name,
                        description = deal.description.notNullOrEmpty(),
                        probability = deal.probabilityPercentsOrDefault,
                        amount = deal.amount.notNullOrEmpty(),
                        closeDate = deal.actualClose ?: "",
                        privacy = deal.privacy,
                        teamId = deal.owner?.userId,
                        categoryId = deal.stageTransitions.pipelineId,
                        stageId = deal.lastStage?.stageId.takeIf { !state.isFinal },
                        // Keep the existing related contact entry (matched by id, or by contact info
                        // when there is no id) so its note is preserved
                        relatedContacts = contacts.map { contact ->
                            deal.allRelatedContacts
                                    .firstOrNull {
                                        it.contact?.id?.let { id -> id == contact.id }
                                                ?: (it.contactInfo == contact.name)
                                    }
                                    ?: NewDealRelatedContactEntity(
                                            contact
                                    )
                        },
                        tags = tags
                )
                        .toObservable()
                        .map<Effect> { dealEntity ->
                            Effect.DealSaved(
                                deal = dealEntity
                                    .copy(customFields = state.standardFields)
                            )
                        }
            } ?: noEffect()
        }

        /**
         * Save sends every field from state.deal, plus state.dataFields as the custom fields. The
         * emitted deal still carries standardFields, not the dataFields just sent. A missing
         * closeDate is sent as an empty string.
         */
        private fun updateDeal(
            state: State
        ): Observable<Effect> = state.deal?.let { deal ->
            updateDealUseCase(
                    dealId = deal.dealId,
                    name = deal.name,
                    privacy = deal.privacy,
                    amount = deal.amount.notNullOrEmpty(),
                    description = deal.description.notNullOrEmpty(),
                    teamId = deal.owner?.userId,
                    categoryId = deal.stageTransitions.pipelineId,
                    stageId = deal.lastStage?.stageId.takeIf { !state.isFinal },
                    probability = deal.probabilityPercentsOrDefault,
                    closeDate = deal.actualClose ?: "",
                    relatedContacts = deal.allRelatedContacts,
                    tags = deal.tags,
                    customFields = state.dataFields
            )
                    .toObservable()
                    .map<Effect> { dealEntity ->
                        Effect.DealSaved(
                            deal = dealEntity.copy(
                            customFields = state.standardFields
                        ))
                    }
        } ?: noEffect()

        private fun changeRelatedContacts(contacts: List<RelatedContactEntity>): Observable<Effect> =
                Observable.just(Effect.RelatedContactsChanged(contacts))

        /**
         * Entries are matched by contact id when the removed entry has one, otherwise by
         * contactInfo against the contact name. filterNot drops every match, so two unsaved
         * contacts with the same name are removed together. Only state is changed here; nothing is
         * sent.
         */
        private fun removeRelatedContact(state: State, contact: NewDealRelatedContactEntity): Observable<Effect> =
                Observable.just(Effect.RelatedContactsChanged(state.relatedContacts.filterNot { relatedContact ->
                    contact.contact?.id?.let { id ->
                        id == relatedContact.contact.id
                    } ?: (contact.contactInfo == relatedContact.contact.name)
                }))

        private fun changeTags(tags: List<TagEntity>): Observable<Effect> =
            Observable.just(Effect.TagsChanged(tags))

        /**
         * Every deal entry that matches the contact, by id or else by contactInfo against name,
         * gets the new note, and all others are sent unchanged. Tags come from state.deal, not
         * from state.tags.
         */
        private fun changeRelatedContactNote(
                state: State,
                contact: RelatedContactEntity,
                note: String
        ): Observable<Effect> {
            return state.deal?.let { deal ->
                updateDealUseCase(
                        dealId = deal.dealId,
                        name = deal.name,
                        description = deal.description.notNullOrEmpty(),
                        probability = deal.probabilityPercentsOrDefault,
                        amount = deal.amount.notNullOrEmpty(),
                        closeDate = deal.actualClose ?: "",
                        privacy = deal.privacy,
                        teamId = deal.owner?.userId,
                        categoryId = deal.stageTransitions.pipelineId,
                        stageId = deal.lastStage?.stageId.takeIf { !state.isFinal },
                        relatedContacts = deal.allRelatedContacts.map {
                            if (it.contact?.id?.let { id -> id == contact.id } ?: (it.contactInfo == contact.name)) it.copy(note = note)
                            else it
                        },
                        tags = deal.tags
                )
                        .toObservable()
                        .map<Effect> { dealEntity ->
                            Effect.DealSaved(
                                deal = dealEntity
                                    .copy(customFields = state.standardFields)
                            )
                        }
            } ?: noEffect()
        }

        /**
         * This toggles the flag: when the extra contacts are hidden it shows them, otherwise it
         * hides them.
         */
        private fun showMoreLessRelatedContacts(state: State): Observable<Effect> {
            return if (!state.moreRelatedContactsShown)
                Observable.just(Effect.MoreRelatedContactsShown)
            else
                Observable.just(Effect.MoreRelatedContactsHidden)
        }

        private fun showScheduleActivityMenu(): Observable<Effect> {
            return Observable.just(Effect.ScheduleActivityMenuShown)
        }

        private fun hideScheduleActivityMenu(): Observable<Effect> {
            return Observable.just(Effect.ScheduleActivityMenuHidden)
        }

        private fun showLogActivityMenu(): Observable<Effect> {
            return Observable.just(Effect.LogActivityMenuShown)
        }

        private fun hideLogActivityMenu(): Observable<Effect> {
            return Observable.just(Effect.LogActivityMenuHidden)
        }

        private fun hideActivityMenu(): Observable<Effect> {
            return Observable.just(Effect.ActivityMenuHidden)
        }

        private fun showActivityOptionsMenu(id: String?, nestedId: String?, type: ActivityType?): Observable<Effect> {
            return Observable.just(Effect.ActivityOptionsMenuShown(
                    id = id,
                    nestedId = nestedId,
                    type = type
            ))
        }

        private fun hideActivityOptionsMenu(): Observable<Effect> {
            return Observable.just(Effect.ActivityOptionsMenuHidden)
        }

    }

}
