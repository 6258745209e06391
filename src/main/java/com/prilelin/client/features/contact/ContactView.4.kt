package com.prilelin.client.features.contact

import android.app.AlertDialog
import android.content.Context
import android.view.View
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.features.addeditcontact.datapage.SocialNetworkPhotosDialogs
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import kotlinx.isDefaultAvatar

class ContactView(
    itemView: View,
    private val registryOwner: ActivityResultRegistryOwner,
    private val fragmentManager: FragmentManager
) : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(itemView), HasMenu {

    /**
     * These references let a later state dismiss the shown snackbar or dialog, and keep a new one
     * from being stacked on one that is still showing.
     */
    private var notificationsProfileAction: Snackbar? = null
    private var noAssignedEmailsDialog: AlertDialog? = null
    private var removeContactDialog: AlertDialog? = null
    private var removeFromWorkflowDialog: AlertDialog? = null

    private fun configureChangePhotoMenuDialog() {
        val changePhotoMenuDialog = SocialNetworkPhotosDialogs()
        // The menu offers removal only for a non-empty URL that is not the default avatar.
        states.distinctUntilChanged { a, b -> a.avatarUrl == b.avatarUrl }
            .subscribe {
                changePhotoMenuDialog.hasPhoto = it.avatarUrl.isNotEmpty() && !it.avatarUrl.isDefaultAvatar()
            }
            .addTo(disposeBag)

        // The avatar list is handed over again only when the avatars or the full name change.
        states.distinctUntilChanged { a, b ->
            a.socialProfileAvatars equalTo b.socialProfileAvatars &&
                    a.fullName == b.fullName
        }.subscribe {
                changePhotoMenuDialog.setSocialProfileAvatars(it.socialProfileAvatars, it.fullName)
            }
            .addTo(disposeBag)

        // Only transitions of the flag get through, and the isVisible checks keep a state that is
        // already matched from showing a second menu or dismissing one that is not shown.
        states.map { it.changePhotoMenuVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !changePhotoMenuDialog.isVisible) {
                    changePhotoMenuDialog.show(fragmentManager, "tag:change_photo_menu")
                } else if (!visible && changePhotoMenuDialog.isVisible) {
                    changePhotoMenuDialog.dismiss()
                }
            }
            .addTo(disposeBag)

        changePhotoMenuDialog.setUploadPhotoListener {
            uiEvents.accept(UiEvent.UploadPhotoClicked(registryOwner))
        }
        changePhotoMenuDialog.setRemovePhotoListener { uiEvents.accept(UiEvent.RemovePhotoClicked) }
        changePhotoMenuDialog.setSelectSocialPhotoListener { profile ->
            uiEvents.accept(UiEvent.UpdatePhotoClicked(profile))
        }
        // Cancelling must be reported so the state's menu flag returns to false; otherwise a later
        // request to open the menu would be filtered out by distinctUntilChanged and the menu
        // would not reappear.
        changePhotoMenuDialog.setCancelListener {
            uiEvents.accept(UiEvent.ChangePhotoCanceled)
        }
    }

    private fun configureProfileActionNotifications(view: View) {
        states.distinctUntilChanged { a, b ->
            a.profileAcceptedMessageVisible == b.profileAcceptedMessageVisible &&
                    a.profileDeclinedMessageVisible == b.profileDeclinedMessageVisible
        }.subscribe { viewModel ->
                val accepted = viewModel.profileAcceptedMessageVisible
                val declined = viewModel.profileDeclinedMessageVisible
                val error = viewModel.error
                // A snackbar is made only while the view is on screen and no earlier one is still
                // shown; any other emission dismisses the current one and clears the reference.
                if ((accepted || declined || error != null) && view.isShown &&
                    (notificationsProfileAction == null || notificationsProfileAction?.isShown == false)
                ) {
                    // The indefinite snackbar stays until a state change dismisses it. Accepted
                    // wins over declined, and the error text is used only when neither flag is
                    // set.
                    val profileActionSnackbar = Snackbar.make(
                        view,
                        when {
                            accepted -> view.resources.getString(R.string.suggested_profile_accepted)
                            declined -> view.resources.getString(R.string.suggested_profile_declined)
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        },
                        Snackbar.LENGTH_INDEFINITE
                    ).apply {
                        // Only an accepted profile gets an undo action.
                        if (accepted) {
                            setAction(R.string.undo) { uiEvents.accept(UiEvent.SuggestedProfileAcceptingCanceled) }
                        }
                    }
                    profileActionSnackbar.show()
                    notificationsProfileAction = profileActionSnackbar
                } else {
                    notificationsProfileAction?.dismiss()
                    notificationsProfileAction = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureNoAssignedEmailsMessage(context: Context) {
        states.distinctUntilChanged { a, b -> a.noAssignedEmailsMessageVisible == b.noAssignedEmailsMessageVisible }
            .subscribe { viewModel ->
                if (viewModel.noAssignedEmailsMessageVisible &&
                    (noAssignedEmailsDialog == null || noAssignedEmailsDialog?.isShowing == false)
                ) {
                    // The company or contact text is chosen once, when the dialog is built. A
                    // change to isCompany alone does not update it, because only the visibility
                    // flag is compared.
                    noAssignedEmailsDialog = AlertDialog.Builder(context)
                        .setMessage(
                            when {
                                viewModel.isCompany -> R.string.no_assigned_company_emails_message
                                else -> R.string.no_assigned_contact_emails_message
                            }
                        )
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            uiEvents.accept(UiEvent.NoAssignedEmailsMessageCanceled)
                        }.setOnCancelListener {
                            // Both OK and cancel send the same event so the flag is reset and the
                            // next request shows the dialog again.
                            uiEvents.accept(UiEvent.NoAssignedEmailsMessageCanceled)
                        }.show()
                } else {
                    noAssignedEmailsDialog?.dismiss()
                    noAssignedEmailsDialog = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureRemovingContact(context: Context) {
        states.map { it.wantRemoveContact }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && (removeContactDialog == null || removeContactDialog?.isShowing == false)) {
                    removeContactDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.delete_contact)
                        .setMessage(R.string.delete_contact_confirmation_message)
                        .setPositiveButton(R.string.confirm) { _, _ ->
                            uiEvents.accept(UiEvent.ContactRemovingConfirmed)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            uiEvents.accept(UiEvent.ContactRemovingCanceled)
                        }
                        .setOnCancelListener {
                            // Back or an outside tap counts as cancel, so the state never stays
                            // waiting on a dialog that is gone.
                            uiEvents.accept(UiEvent.ContactRemovingCanceled)
                        }.show()
                } else {
                    removeContactDialog?.dismiss()
                    removeContactDialog = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureRemovingFromWorkflow(context: Context) {
        states.distinctUntilChanged { a, b -> a.wantRemoveFromWorkflow == b.wantRemoveFromWorkflow }
            .subscribe { viewModel ->
                if (viewModel.wantRemoveFromWorkflow &&
                    (removeFromWorkflowDialog == null || removeFromWorkflowDialog?.isShowing == false)
                ) {
                    removeFromWorkflowDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.remove_from_workflow)
                        .setMessage(context.getString(R.string.remove_from_workflow_confirm_message, viewModel.selectedPipelineName))
                        .setPositiveButton(R.string.proceed) { _, _ ->
                            uiEvents.accept(UiEvent.RemovingFromWorkflowConfirmed)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            uiEvents.accept(UiEvent.RemovingFromWorkflowCanceled)
                        }
                        .setOnCancelListener {
                            uiEvents.accept(UiEvent.RemovingFromWorkflowCanceled)
                        }.show()
                } else {
                    removeFromWorkflowDialog?.dismiss()
                    removeFromWorkflowDialog = null
                }
            }
            .addTo(disposeBag)
    }
}
