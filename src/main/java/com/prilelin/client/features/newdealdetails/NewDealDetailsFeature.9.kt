package com.prilelin.client.features.newdealdetails

import com.badoo.mvicore.feature.BaseFeature
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.TagEntity

/**
 * Wish serves as both the wish and the action type, so each wish reaches the actor unchanged.
 */
class NewDealDetailsFeature : BaseFeature<NewDealDetailsFeature.Wish, NewDealDetailsFeature.Wish, NewDealDetailsFeature.Effect, NewDealDetailsFeature.State, NewDealDetailsFeature.News>() {

    ////////////////////////////////////////////////////////////////////////////////////////////////

    sealed class News {

        class DealLoaded(
            val deal: NewDealEntity
        ) : News()

        class DealSaved(
            val deal: NewDealEntity
        ) : News()

        object DealDeleted : News()

        object BackClicked : News()

        class ShowContactClicked(
            val contactId: String
        ) : News()

        class ShowRelatedContactNoteClicked(
            val contact: NewDealRelatedContactEntity
        ) : News()

        class ShowActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val deal: NewDealEntity?,
            val note: String?
        ) : News()

        class EditActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val deal: NewDealEntity?,
            val note: String?
        ) : News()

        class AddTaskClicked(
            val deal: NewDealEntity,
            val isCompleted: Boolean,
            val description: String?
        ) : News()

        class AddEventClicked(
            val deal: NewDealEntity
        ) : News()

        class AddCallClicked(
            val deal: NewDealEntity,
            val phoneNumber: String?
        ) : News()

        class AddMessageClicked(
            val deal: NewDealEntity
        ) : News()

        class AddCustomActivityClicked(
            val deal: NewDealEntity,
            val typeId: String,
            val isCompleted: Boolean
        ) : News()

        class AddNoteClicked(
            val deal: NewDealEntity
        ) : News()

        class EditTagsClicked(
            val dealId: String,
            val tags: List<TagEntity>
        ) : News()

        class EditClicked(
            val activityId: String
        ) : News()

        class InteractionsClicked(
            val deal: NewDealEntity
        ) : News()

        class DataFieldsClicked(
            val activityId: String
        ) : News()

        class AddRelatedContactClicked(
            val relatedContacts: List<RelatedContactEntity>
        ) : News()

        class ChangeLogClicked(
            val activityId: String,
            val deal: NewDealEntity
        ) : News()

        class SendEmailClicked(
            val email: String
        ) : News()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Turns wishes and effects into one-off news for the view; wishes are checked before effects.
    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when {
            wish == Wish.CloseScreen -> {
                News.BackClicked
            }
            wish == Wish.EditDeal -> {
                // Uses the screen's own activityId, not a deal field, so this works before the
                // deal loads. Data fields and change log do the same.
                News.EditClicked(state.activityId)
            }
            wish is Wish.ShowContact -> {
                News.ShowContactClicked(wish.contactId)
            }
            wish == Wish.AddNote -> {
                // Every Add branch that needs the deal yields null until the deal has loaded, so
                // taps before loading publish nothing.
                state.deal?.let { deal ->
                    News.AddNoteClicked(deal)
                }
            }
            wish == Wish.AddTask -> {
                state.deal?.let { deal ->
                    News.AddTaskClicked(deal, state.logMenuVisible, null)
                }
            }
            wish == Wish.AddEvent -> {
                state.deal?.let { deal ->
                    News.AddEventClicked(deal)
                }
            }
            wish == Wish.AddCall -> {
                state.deal?.let { deal ->
                    News.AddCallClicked(deal, null)
                }
            }
            wish is Wish.AddCustomActivity -> {
                state.deal?.let { deal ->
                    News.AddCustomActivityClicked(deal, wish.typeId, state.logMenuVisible)
                }
            }
            wish == Wish.AddMessage -> {
                state.deal?.let { deal ->
                    News.AddMessageClicked(deal)
                }
            }
            wish == Wish.EditTags -> {
                // Unlike the Add branches, this always publishes, even before the deal loads. It
                // falls back to a default id and an empty tag list.
                News.EditTagsClicked(
                    dealId = state.dealId ?: "",
                    tags = state.deal?.tags ?: emptyList()
                )
            }
            wish == Wish.ShowInteractions -> {
                state.deal?.let { deal ->
                    News.InteractionsClicked(deal)
                }
            }
            wish == Wish.ShowDataFields -> {
                News.DataFieldsClicked(state.activityId)
            }
            wish is Wish.ShowRelatedContactNote -> {
                News.ShowRelatedContactNoteClicked(wish.contact)
            }
            wish == Wish.AddRelatedContact -> {
                News.AddRelatedContactClicked(
                    relatedContacts = state.deal?.relatedContacts ?: emptyList()
                )
            }
            wish is Wish.ShowActivity -> {
                News.ShowActivityClicked(
                    activityId = wish.activityId,
                    nestedActivityId = wish.nestedActivityId,
                    activityType = wish.activityType,
                    deal = state.deal,
                    note = state.getNoteByActivityId(wish.activityId)?.note
                )
            }
            wish is Wish.EditActivity -> {
                val activityId = state.selectedActivityId
                val nestedActivityId = state.selectedNestedActivityId
                val activityType = state.selectedActivityType
                // Edit uses the selection kept in state, not fields of the wish. If any of the
                // three parts is unset, no news is published and the editor does not open.
                if (activityId != null && nestedActivityId != null && activityType != null) {
                    News.EditActivityClicked(
                        activityId = activityId,
                        nestedActivityId = nestedActivityId,
                        activityType = activityType,
                        deal = state.deal,
                        note = state.getNoteByActivityId(activityId)?.note
                    )
                } else {
                    null
                }
            }
            wish is Wish.ShowChangeLog -> {
                state.deal?.let { deal ->
                    News.ChangeLogClicked(state.activityId, deal)
                }
            }
            wish is Wish.SendEmail -> {
                News.SendEmailClicked(wish.email)
            }
            // Reached only when no wish branch above matched. A wish that produces news therefore
            // hides news for an effect in the same call.
            effect is Effect.DealLoaded -> {
                News.DealLoaded(effect.deal)
            }
            effect is Effect.DealSaved -> {
                News.DealSaved(effect.deal)
            }
            effect is Effect.DealDeleted -> {
                News.DealDeleted
            }
            else -> null
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Chooses the follow-up wish; effects are checked before wishes.
    object PostProcessor : Function3<Wish, Effect, State, Wish?> {
        /**
         * Steps that must run in sequence are chained here. Deal fields load, then the deal, then
         * its data fields, then activities. Each load starts only after the previous effect
         * arrives.
         */
        override fun invoke(wish: Wish, effect: Effect, state: State): Wish? = when {
            effect is Effect.DealFieldsLoaded -> {
                Wish.LoadDeal
            }
            effect is Effect.DealLoaded -> {
                Wish.ShowDealDataFields(effect.deal)
            }
            effect is Effect.DealDataFieldsLoaded -> {
                Wish.LoadActivities
            }
            effect is Effect.FileChosen -> {
                Wish.UploadFile(effect.filePath)
            }
            effect is Effect.RelatedContactsChanged -> {
                // The update wish takes both lists, so the changed contacts are paired with the
                // tags already in state. The branch below does the reverse.
                Wish.UpdateDealRelatedData(effect.contacts, state.tags)
            }
            effect is Effect.TagsChanged -> {
                Wish.UpdateDealRelatedData(state.relatedContacts, effect.tags)
            }
            effect is Effect.DealSaved -> {
                // Each save reloads the change log, so the history reflects the change just made.
                Wish.LoadChangeLogs
            }
            effect is Effect.FieldsUpdated -> {
                // Field, privacy and owner changes only patch local data. Each one is followed by
                // a full deal update to store it.
                Wish.UpdateDeal
            }
            effect is Effect.PrivacyChanged -> {
                Wish.UpdateDeal
            }
            effect is Effect.OwnerChanged -> {
                Wish.UpdateDeal
            }
            // Picking a value closes the picker it came from. Field values and user fields each
            // have their own picker.
            wish is Wish.ChangeFieldValue -> {
                Wish.HideFieldValues
            }
            wish is Wish.ChangeUserFieldValue -> {
                Wish.HideUsers
            }
            wish == Wish.AddTask -> {
                // Choosing an activity type closes the activity menu. Options-menu and dialog
                // actions below are closed the same way.
                Wish.HideActivityMenu
            }
            wish == Wish.AddEvent -> {
                Wish.HideActivityMenu
            }
            wish == Wish.AddCall -> {
                Wish.HideActivityMenu
            }
            wish is Wish.AddCustomActivity -> {
                Wish.HideActivityMenu
            }
            wish == Wish.WonDeal -> {
                Wish.HideOptionsMenu
            }
            wish == Wish.LostDeal -> {
                Wish.HideOptionsMenu
            }
            wish == Wish.UndoDeal -> {
                Wish.HideOptionsMenu
            }
            wish is Wish.AttachFile -> {
                Wish.HideOptionsMenu
            }
            wish == Wish.DeleteDeal -> {
                Wish.HideOptionsMenu
            }
            wish is Wish.SaveWonReason -> {
                // Saving or skipping a reason both close the reason dialog.
                Wish.CancelWonReason
            }
            wish == Wish.SkipWonReason -> {
                Wish.CancelWonReason
            }
            wish is Wish.SaveLostReason -> {
                Wish.CancelLostReason
            }
            wish == Wish.SkipLostReason -> {
                Wish.CancelLostReason
            }
            wish == Wish.EditActivity -> {
                Wish.HideActivityOptionsMenu
            }
            wish == Wish.DeleteActivity -> {
                Wish.HideActivityOptionsMenu
            }
            wish == Wish.ConfirmActivityRemoving -> {
                // Confirming a removal closes the confirmation dialog while the removal goes on.
                Wish.CancelActivityRemoving
            }
            else -> null
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    object Reducer : Function2<State, Effect, State> {
        /**
         * There is no else branch, so every new Effect type must get a case here before this
         * compiles.
         */
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            is Effect.ActivitiesLoadingStarted -> {
                state.copy(isActivitiesProgressVisible = true)
            }
            is Effect.ChangeLogsLoadingStarted -> {
                state.copy(isChangeLogProgressVisible = true)
            }
            is Effect.DealFieldsLoadingStarted -> {
                state.copy(isDataFieldsProgressVisible = true)
            }
            is Effect.DealLoadingStarted -> {
                // Both section spinners start here. The deal result clears only the data fields
                // one; the activities spinner stays until ActivitiesLoaded.
                state.copy(
                    isActivitiesProgressVisible = true,
                    isDataFieldsProgressVisible = true
                )
            }
            is Effect.SavingStarted -> {
                state.copy(isProgressVisible = true)
            }
            is Effect.DataFieldsLoadingStarted -> {
                state.copy(isDataFieldsProgressVisible = true)
            }
            is Effect.DealFieldsLoaded -> {
                state.copy(isDealFieldsLoaded = true)
            }
            is Effect.DealDataFieldsLoaded -> {
                state.copy(isDataFieldsProgressVisible = false)
            }
            is Effect.ActivitiesLoaded -> {
                state.copy(
                    isActivitiesProgressVisible = false,
                    today = effect.today,
                    activities = effect.activities
                )
            }
            is Effect.ChangeLogLoaded -> {
                // The change log replaces the same activities list that ActivitiesLoaded fills, so
                // whichever arrives last is what gets shown.
                state.copy(
                    isChangeLogProgressVisible = false,
                    activities = effect.activities
                )
            }
            is Effect.BaseLoadingFailed -> {
                // Clears the three section spinners but not isProgressVisible, which belongs to
                // save and update operations.
                state.copy(
                    baseLoadingError = effect.error,
                    isActivitiesProgressVisible = false,
                    isChangeLogProgressVisible = false,
                    isDataFieldsProgressVisible = false
                )
            }
            is Effect.DataFieldsLoadingFailed -> {
                state.copy(
                    dataFieldsLoadingError = effect.error,
                    isDataFieldsProgressVisible = false
                )
            }
            is Effect.DealSaved -> {
                state.copy(
                    deal = effect.deal,
                    isProgressVisible = false,
                    dealUpdated = true
                )
            }
            is Effect.NoteChanged -> {
                state.copy(
                    note = effect.note
                )
            }
            is Effect.NoteSaving -> {
                state.copy(
                    activities = effect.activities
                )
            }
            is Effect.NoteSaved -> {
                // A saved note empties the input and leaves description editing, so the next note
                // starts from a blank field.
                state.copy(
                    note = "",
                    isDescriptionEdited = false,
                    isProgressVisible = false,
                    activities = effect.activities
                )
            }
            Effect.DescriptionEdited -> {
                state.copy(
                    isDescriptionEdited = true
                )
            }
            is Effect.ActivityRemoving -> {
                state.copy(isProgressVisible = true)
            }
            is Effect.ActivityRemoved -> {
                // The removed activity was the selected one, so the selection is cleared to keep
                // EditActivity from publishing for it.
                state.copy(
                    isProgressVisible = false,
                    selectedActivityId = null,
                    selectedNestedActivityId = null,
                    selectedActivityType = null,
                    activities = effect.activities
                )
            }
            is Effect.ActivityDataFieldsRemoved -> {
                state.copy(
                    isProgressVisible = false,
                    selectedActivityId = null,
                    selectedNestedActivityId = null,
                    selectedActivityType = null,
                    dataFields = effect.dataFields
                )
            }
            is Effect.TagsChanging -> {
                state.copy(isProgressVisible = true)
            }
            is Effect.TagsChanged -> {
                state.copy(isProgressVisible = false)
            }
            is Effect.RelatedContactsChanging -> {
                state.copy(isProgressVisible = true)
            }
            is Effect.RelatedContactsChanged -> {
                state.copy(isProgressVisible = false)
            }
            is Effect.MainStageShowed -> {
                state.copy(isActivitiesProgressVisible = true)
            }
            is Effect.DataFieldsStageShowed -> {
                state.copy(isDataFieldsProgressVisible = true)
            }
            is Effect.ChangeLogStageShowed -> {
                state.copy(isChangeLogProgressVisible = true)
            }
            Effect.DealSaving -> {
                state.copy(isProgressVisible = true)
            }
            Effect.FieldsUpdating -> {
                state.copy(isProgressVisible = true)
            }
            is Effect.FieldsUpdated -> {
                state.copy(isProgressVisible = false)
            }
            Effect.PrivacyChanging -> {
                state.copy(isProgressVisible = true)
            }
            is Effect.PrivacyChanged -> {
                state.copy(isProgressVisible = false)
            }
            Effect.OwnerChanging -> {
                state.copy(isProgressVisible = true)
            }
            is Effect.OwnerChanged -> {
                state.copy(isProgressVisible = false)
            }
            Effect.LogMenuOpened -> {
                state.copy(logMenuVisible = true)
            }
            Effect.LogMenuClosed -> {
                state.copy(logMenuVisible = false)
            }
            Effect.OptionsMenuShowed -> {
                state.copy(isOptionsMenuVisible = true)
            }
            Effect.OptionsMenuHidden -> {
                state.copy(isOptionsMenuVisible = false)
            }
            Effect.WonReasonDialogShowed -> {
                state.copy(isWonDialogVisible = true)
            }
            Effect.WonReasonDialogHidden -> {
                state.copy(isWonDialogVisible = false)
            }
            Effect.LostReasonDialogShowed -> {
                state.copy(isLostDialogVisible = true)
            }
            Effect.LostReasonDialogHidden -> {
                state.copy(isLostDialogVisible = false)
            }
            Effect.ActivityRemoveDialogShowed -> {
                state.copy(isActivityRemoveDialogVisible = true)
            }
            Effect.ActivityRemoveDialogHidden -> {
                state.copy(isActivityRemoveDialogVisible = false)
            }
            is Effect.DealDeleting -> {
                state.copy(isProgressVisible = true)
            }
            is Effect.DealDeleted -> {
                state.copy(isProgressVisible = false)
            }
            is Effect.FileChosen -> {
                // State is left as is; the PostProcessor turns this effect into the upload wish,
                // and FileUploading records the path.
                state
            }
            is Effect.FileUploading -> {
                state.copy(
                    isProgressVisible = true,
                    filePath = effect.filePath
                )
            }
            is Effect.ErrorCatched -> {
                // Only the general progress flag is reset here; section spinners still on are left
                // for their own loaded or failed effects.
                state.copy(
                    isProgressVisible = false,
                    throwable = effect.throwable
                )
            }
            is Effect.DealLoaded -> {
                // Keeps the activities spinner running; it is cleared once the activities arrive.
                state.copy(
                    isDataFieldsProgressVisible = false,
                    deal = effect.deal
                )
            }
            is Effect.DealsLoaded -> {
                state.copy(
                    isDataFieldsProgressVisible = false,
                    deals = effect.deals
                )
            }
            is Effect.ContactsLoaded -> {
                state.copy(
                    contacts = effect.contacts
                )
            }
            is Effect.TagsLoaded -> {
                state.copy(
                    tags = effect.tags
                )
            }
            is Effect.CompaniesLoaded -> {
                state.copy(
                    companies = effect.companies
                )
            }
            is Effect.UsersLoaded -> {
                state.copy(
                    users = effect.users
                )
            }
            is Effect.DealFieldsLoadingFailed -> {
                state.copy(
                    isDataFieldsProgressVisible = false,
                    dealFieldsLoadingError = effect.throwable
                )
            }
            is Effect.ActivityDataFieldsLoaded -> {
                // Applies data fields loaded for one nested activity, or drops that nested
                // activity when the effect marks its data fields removed. Only the pair matching
                // both activityId and nestedActivityId changes. A parent whose nested list becomes
                // empty is kept, and a null activities list stays null.
                var removed = false
                val activities = state.activities?.map { activity ->
                    val activityId = activity.id
                    val nestedActivities = activity.nestedActivities.map { nestedActivity ->
                        if (activityId == effect.activityId && nestedActivity.id == effect.nestedActivityId) {
                            if (effect.isDataFieldsRemoved) {
                                // Set inside the map so the selection below is cleared only when a
                                // matching nested activity was really dropped; otherwise the
                                // current selection survives.
                                removed = true
                                null
                            } else {
                                nestedActivity.copy(
                                    dataFields = effect.dataFields
                                )
                            }
                        } else {
                            nestedActivity
                        }
                    }.filterNotNull()
                    activity.copy(nestedActivities = nestedActivities)
                }
                state.copy(
                    activities = activities,
                    isProgressVisible = false,
                    selectedActivityId = if (removed) null else state.selectedActivityId,
                    selectedNestedActivityId = if (removed) null else state.selectedNestedActivityId,
                    selectedActivityType = if (removed) null else state.selectedActivityType
                )
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
}
