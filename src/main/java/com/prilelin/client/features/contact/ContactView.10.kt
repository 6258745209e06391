package com.prilelin.client.features.contact

import android.app.AlertDialog
import android.content.Context
import androidx.activity.result.ActivityResultRegistryOwner
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactsMetaValueEntity
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.SocialProfileEntity
import com.prilelin.client.domain.entities.WorkflowPipelineEntity
import com.prilelin.client.domain.entities.WorkflowStageEntity
import io.reactivex.rxkotlin.addTo

class ContactView(
    private val registryOwner: ActivityResultRegistryOwner
) : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(), HasMenu {

    /**
     * Kept so a later state emission can dismiss the dialog. It is null whenever no dialog has
     * been built since the last dismissal.
     */
    private var removeActivityDialog: AlertDialog? = null

    private fun configureRemovingActivity(context: Context) {
        // Only changes to the removal flag or the selected type get through, so unrelated state
        // updates neither rebuild nor dismiss the dialog.
        states
            .distinctUntilChanged { state, new ->
                with(state) {
                    wantRemoveActivity == new.wantRemoveActivity &&
                        selectedActivityType == new.selectedActivityType
                }
            }
            .subscribe { model ->
                // Shows the confirmation dialog once removal is requested, otherwise dismisses it.
                if (model.wantRemoveActivity && removeActivityDialog?.isShowing != true) {
                    // Checking isShowing keeps a second dialog from stacking over one already on
                    // screen.
                    removeActivityDialog = AlertDialog.Builder(context)
                        .setTitle(
                            when (model.selectedActivityType) {
                                // Any type not listed falls back to the generic activity title.
                                // The message uses the same fallback.
                                ActivityType.CALL -> R.string.delete_call
                                ActivityType.TASK -> R.string.delete_task
                                ActivityType.NOTE -> R.string.delete_note
                                ActivityType.EVENT -> R.string.delete_event
                                ActivityType.LETTER -> R.string.delete_message
                                ActivityType.THREAD -> R.string.delete_thread
                                // Both types share the deal wording, here and in the message
                                // below.
                                ActivityType.TASK_ACTIVITY, ActivityType.DEAL_ACTIVITY ->
                                    R.string.delete_deal
                                else -> R.string.delete_activity
                            }
                        )
                        .setMessage(
                            when (model.selectedActivityType) {
                                ActivityType.CALL -> R.string.delete_call_confirmation_message
                                ActivityType.TASK -> R.string.delete_task_confirmation_message
                                ActivityType.NOTE -> R.string.delete_note_confirmation_message
                                ActivityType.EVENT -> R.string.delete_event_confirmation_message
                                ActivityType.LETTER -> R.string.delete_message_confirmation_message
                                ActivityType.THREAD -> R.string.delete_thread_confirmation_message
                                ActivityType.TASK_ACTIVITY, ActivityType.DEAL_ACTIVITY ->
                                    R.string.delete_deal_confirmation_message
                                else -> R.string.delete_activity_confirmation_message
                            }
                        )
                        .setPositiveButton(R.string.confirm) { _, _ ->
                            uiEvents.accept(UiEvent.ActivityRemovingConfirmed)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            uiEvents.accept(UiEvent.ActivityRemovingCanceled)
                        }
                        .setOnCancelListener {
                            // Back press or an outside tap must clear the flag too. Otherwise
                            // wantRemoveActivity stays true and, because identical emissions are
                            // filtered above, a later request would never show the dialog again.
                            uiEvents.accept(UiEvent.ActivityRemovingCanceled)
                        }
                        .show()
                } else {
                    // Any emission that does not open a dialog lands here, and the null-safe call
                    // makes it a no-op when none exists. The reference is cleared so the next
                    // request builds a fresh dialog.
                    removeActivityDialog?.dismiss()
                    removeActivityDialog = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Every user action leaves the view as one of these events through uiEvents. Parameterless
     * actions are singletons, and the others carry the data the receiver needs.
     */
    sealed class UiEvent {
        object Created : UiEvent()
        object DataFieldsClicked : UiEvent()
        object BioClicked : UiEvent()
        object InteractionsClicked : UiEvent()
        object FilesClicked : UiEvent()
        object EditTagsClicked : UiEvent()
        object ContactInfoClicked : UiEvent()
        object CompanyInfoClicked : UiEvent()

        object AddEventClicked : UiEvent()
        object AddNoteClicked : UiEvent()
        object AddTaskClicked : UiEvent()
        object AddCallClicked : UiEvent()
        object AddDealClicked : UiEvent()
        object AddTitleClicked : UiEvent()
        object CreateTaskClicked : UiEvent()
        object AddToWorkflowClicked : UiEvent()

        class CompleteActivityClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType,
            val completedTime: String
        ) : UiEvent()
        class ActivityOptionsMenuClicked(
            val activityId: String,
            val nestedActivityId: String,
            val activityType: ActivityType
        ) : UiEvent()
        object ActivityOptionsMenuCanceled : UiEvent()
        object EditActivityClicked : UiEvent()
        object DeleteActivityClicked : UiEvent()
        object ActivityRemovingCanceled : UiEvent()
        object ActivityRemovingConfirmed : UiEvent()

        class LeadSourceChanged(val metaValue: ContactsMetaValueEntity) : UiEvent()
        class LeadRatingChanged(val metaValue: ContactsMetaValueEntity) : UiEvent()
        object LeadRatingValuesShown : UiEvent()
        object LeadRatingValuesHidden : UiEvent()

        object ChangePhotoClicked : UiEvent()
        object ChangePhotoCanceled : UiEvent()

        /**
         * contactId may be null, so receivers must handle a click with no id.
         */
        class EmploymentCompanyClicked(val contactId: String?) : UiEvent()

        object CompanyClicked : UiEvent()
        object ContactOwnerClicked : UiEvent()
        class EmailClicked(val email: String) : UiEvent()
        object ContactStayInTouchClicked : UiEvent()
        object ContactFavoriteClicked : UiEvent()
        object ContactPrivacyClicked : UiEvent()

        object DeleteContactClicked : UiEvent()
        object ContactRemovingCanceled : UiEvent()
        object ContactRemovingConfirmed : UiEvent()

        object ForwardClicked : UiEvent()
        object BackClicked : UiEvent()

        /**
         * isSelected travels with the contact, so the receiver gets the new selection state along
         * with the contact it belongs to.
         */
        class ContactDuplicateClicked(val contact: ContactEntity, val isSelected: Boolean) : UiEvent()

        class AddCustomActivityClicked(val typeId: String) : UiEvent()

        object EditContactClicked : UiEvent()

        class DeclineSuggestedProfileClicked(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : UiEvent()
        class AcceptSuggestedProfileClicked(val profile: Pair<SocialNetworksType, SocialProfileEntity>) : UiEvent()
        object DeclineAllSuggestedProfilesOptionsClicked : UiEvent()

        /**
         * Carries the registry owner given to this view, so the receiver can register for an
         * activity result.
         */
        class AttachFileClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()

        class ConvertWorkflowToDealClicked(val stage: WorkflowStageEntity) : UiEvent()

        class ChangePipelineStageClicked(val pipeline: WorkflowPipelineEntity) : UiEvent()
    }

    private companion object
}
