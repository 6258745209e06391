package com.prilelin.client.features.contact

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.adapters.ContactsMetaValueItem
import com.prilelin.client.common.platform.recyclerview.adapters.PipelineLostReasonItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import io.reactivex.rxkotlin.addTo

// The configure*Dialog helpers build the bottom dialogs for lost reasons, lead source,
// lead status, lead type and lead rating. Each helper lists its choices from the view
// state, shows or dismisses its dialog as the visibility flag changes, and reports the
// user's pick or dismissal as a UI event.
class ContactView(
    private val fragmentManager: FragmentManager
) : MviCoreView<ContactView.UiEvent, ContactView.ViewModel>(), HasMenu {
    private fun configurePipelineLostReasonsDialog(context: Context) {
        val dialog = ListBottomDialogFragment().apply {
            title = context.getString(R.string.select_lost_reason)
        }
        // distinctUntilChanged skips states where the reasons list is unchanged. Only a changed
        // list rebuilds the adapter. Each rebuild installs a fresh adapter with its own click
        // listener.
        states
            .map { it.pipelineLostReasons }
            .distinctUntilChanged()
            .subscribe { items ->
                dialog.setAdapter(SimpleTextAdapter<PipelineLostReasonItem>().apply {
                    // Each item keeps the whole reason, not just its text, so the chosen event can
                    // carry it.
                    acceptItems(items.map { reason ->
                        PipelineLostReasonItem(lostReason = reason, title = reason.text)
                    })
                    // Only an event is sent here. In this class the dialog is dismissed only by
                    // the visibility subscription below, once the state clears the flag.
                    itemClickListener = { item ->
                        uiEvents.accept(UiEvent.PipelineLostReasonChosen(lostReason = item.lostReason))
                    }
                })
            }
            .addTo(disposeBag)
        // The one dialog instance is reused for every show. The isVisible checks keep it from
        // being shown twice while it is already on screen. They also keep it from being dismissed
        // when it is not showing.
        states
            .map { it.pipelineLostReasonsVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dialog.isVisible) {
                    // Each dialog uses its own tag in the fragment manager.
                    dialog.show(fragmentManager, "tag:pipeline_lost_reasons")
                } else if (!visible && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // A user cancel closes the dialog without going through the state, so this event has to
        // clear the visible flag. If the flag stayed true, distinctUntilChanged would drop the
        // next true, and the dialog could not open again.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.PipelineLostReasonsHidden)
        }
    }

    /**
     * This follows the lost reasons pattern, with item padding in place of a title.
     */
    private fun configureLeadSourceValuesDialog() {
        val dialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(horizontal = 16, vertical = 0))
        }
        states
            .map { it.leadSourceValues }
            .distinctUntilChanged()
            .subscribe { values ->
                dialog.setAdapter(SimpleTextAdapter<ContactsMetaValueItem>().apply {
                    acceptItems(values.map { value ->
                        ContactsMetaValueItem(metaValue = value, title = value.value)
                    })
                    itemClickListener = { item ->
                        uiEvents.accept(UiEvent.LeadSourceChanged(value = item.metaValue))
                    }
                })
            }
            .addTo(disposeBag)
        states
            .map { it.leadSourceValuesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dialog.isVisible) {
                    dialog.show(fragmentManager, "tag:lead_source_values")
                } else if (!visible && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // This must clear leadSourceValuesVisible, for the same reason as the lost reasons cancel.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.LeadSourceValuesHidden)
        }
    }

    /**
     * This follows the lost reasons pattern for lead status values.
     */
    private fun configureLeadStatusValuesDialog() {
        val dialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(horizontal = 16, vertical = 0))
        }
        states
            .map { it.leadStatusValues }
            .distinctUntilChanged()
            .subscribe { values ->
                dialog.setAdapter(SimpleTextAdapter<ContactsMetaValueItem>().apply {
                    acceptItems(values.map { value ->
                        ContactsMetaValueItem(metaValue = value, title = value.value)
                    })
                    itemClickListener = { item ->
                        uiEvents.accept(UiEvent.LeadStatusChanged(value = item.metaValue))
                    }
                })
            }
            .addTo(disposeBag)
        states
            .map { it.leadStatusValuesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dialog.isVisible) {
                    dialog.show(fragmentManager, "tag:lead_status_values")
                } else if (!visible && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // This must clear leadStatusValuesVisible, or the next show request is filtered out.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.LeadStatusValuesHidden)
        }
    }

    /**
     * This follows the lost reasons pattern for lead type values.
     */
    private fun configureLeadTypeValuesDialog() {
        val dialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(horizontal = 16, vertical = 0))
        }
        states
            .map { it.leadTypeValues }
            .distinctUntilChanged()
            .subscribe { values ->
                dialog.setAdapter(SimpleTextAdapter<ContactsMetaValueItem>().apply {
                    acceptItems(values.map { value ->
                        ContactsMetaValueItem(metaValue = value, title = value.value)
                    })
                    itemClickListener = { item ->
                        uiEvents.accept(UiEvent.LeadTypeChanged(value = item.metaValue))
                    }
                })
            }
            .addTo(disposeBag)
        states
            .map { it.leadTypeValuesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dialog.isVisible) {
                    dialog.show(fragmentManager, "tag:lead_type_values")
                } else if (!visible && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // This must clear leadTypeValuesVisible, or the next show request is filtered out.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.LeadTypeValuesHidden)
        }
    }

    /**
     * This follows the lost reasons pattern for lead rating values.
     */
    private fun configureLeadRatingValuesDialog() {
        val dialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(horizontal = 16, vertical = 0))
        }
        states
            .map { it.leadRatingValues }
            .distinctUntilChanged()
            .subscribe { values ->
                dialog.setAdapter(SimpleTextAdapter<ContactsMetaValueItem>().apply {
                    acceptItems(values.map { value ->
                        ContactsMetaValueItem(metaValue = value, title = value.value)
                    })
                    itemClickListener = { item ->
                        uiEvents.accept(UiEvent.LeadRatingChanged(value = item.metaValue))
                    }
                })
            }
            .addTo(disposeBag)
        states
            .map { it.leadRatingValuesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dialog.isVisible) {
                    dialog.show(fragmentManager, "tag:lead_rating_values")
                } else if (!visible && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // This must clear leadRatingValuesVisible, or the next show request is filtered out.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.LeadRatingValuesHidden)
        }
    }
}
