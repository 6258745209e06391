/*
 * Declares the Koin definitions for the interactions host, scoped to InteractionsHostFragment. The
 * view definition takes the activity, the host fragment and the contact, deal and outgoing event
 * id as parameters. It builds the tab list and a pager adapter factory whose per-tab fragments are
 * created on demand, and it tags each tab and its page fragment with the same event id string. The
 * bindings definition connects a feature built from the contact and deal, a shared feature and a
 * coordinator to the host's lifecycle. The private helpers supply those event ids and pick the
 * activity type for the notes, messages and files pages.
 */
package com.prilelin.client.features.interactions

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.R
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.features.interactions.page.InteractionsFragment
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val interactionsHostModule = module {

    // Definitions in this block live in the fragment's Koin scope, so each is created once per
    // host fragment and its parameters apply only on that first resolution.
    scope<InteractionsHostFragment> {

        // Tabs always start with All types, Messages, Tasks, Events and Calls and end with Files.
        // With a deal only Notes sits between them, giving 7 tabs; without one, Forms, Notes and
        // Deals do, giving 9. Each tab's inEventId comes from the same helper as its page
        // fragment's event id. Page fragments are built only when the adapter calls a provider,
        // and the adapter is built only when the view calls pagerAdapterProvider. The all-types
        // page passes null as its activity type.
        scoped { (activity: AppCompatActivity, fragment: Fragment, contact: ContactEntity?, deal: NewDealEntity?, outEventId: String?) ->

            InteractionsHostView(
                activity = activity,
                fragmentManager = fragment.childFragmentManager,
                pagerAdapterProvider = {
                    InteractionsHostPagerAdapter(
                        fragment = fragment,
                        allTypesFragmentProvider = { InteractionsFragment.newInstance(contact, deal, null, toInteractionsAllEventId(), outEventId) },
                        eventsFragmentProvider = { InteractionsFragment.newInstance(contact, deal, ActivityType.Event, toInteractionsEventsEventId(), outEventId) },
                        tasksFragmentProvider = { InteractionsFragment.newInstance(contact, deal, ActivityType.Task, toInteractionsTasksEventId(), outEventId) },
                        callsFragmentProvider = { InteractionsFragment.newInstance(contact, deal, ActivityType.Call, toInteractionsCallsEventId(), outEventId) },
                        dealsFragmentProvider = { InteractionsFragment.newInstance(contact, deal, ActivityType.Deal, toInteractionsDealsEventId(), outEventId) },
                        notesFragmentProvider = { newNoteFragment(contact, deal, outEventId) },
                        messagesFragmentProvider = { newMessageFragment(contact, deal, outEventId) },
                        filesFragmentProvider = { newFileFragment(contact, deal, outEventId) },
                        webformResponsesFragmentProvider = { InteractionsFragment.newInstance(contact, deal, ActivityType.WebformResponse, toInteractionsWebformResponsesEventId(), outEventId) }
                    )
                },
                pagerItems = listOf(
                    InteractionsTabItem.AllTypes(
                        title = activity.getString(R.string.all_types),
                        inEventId = toInteractionsAllEventId()
                    ),
                    InteractionsTabItem.Messages(
                        title = activity.getString(R.string.messages),
                        inEventId = toInteractionsMessagesEventId()
                    ),
                    InteractionsTabItem.Tasks(
                        title = activity.getString(R.string.tasks),
                        inEventId = toInteractionsTasksEventId()
                    ),
                    InteractionsTabItem.Events(
                        title = activity.getString(R.string.events),
                        inEventId = toInteractionsEventsEventId()
                    ),
                    InteractionsTabItem.Calls(
                        title = activity.getString(R.string.calls),
                        inEventId = toInteractionsCallsEventId()
                    )
                ) + (if (deal != null) listOf(
                    InteractionsTabItem.Notes(
                        title = activity.getString(R.string.notes),
                        inEventId = toInteractionsNotesEventId()
                    )
                ) else listOf(
                    InteractionsTabItem.WebformResponses(
                        title = activity.getString(R.string.forms),
                        inEventId = toInteractionsWebformResponsesEventId()
                    ),
                    InteractionsTabItem.Notes(
                        title = activity.getString(R.string.notes),
                        inEventId = toInteractionsNotesEventId()
                    ),
                    InteractionsTabItem.Deals(
                        title = activity.getString(R.string.deals),
                        inEventId = toInteractionsDealsEventId()
                    )
                )) + InteractionsTabItem.Files(
                    title = activity.getString(R.string.files),
                    inEventId = toInteractionsFilesEventId()
                )
            )
        }

        // Resolved with the fragment as lifecycle owner. Contact and deal are forwarded to the
        // feature definition, while the shared feature and coordinator are resolved without
        // parameters.
        scoped<AndroidBindings<*>> { (lifecycleOwner: LifecycleOwner, contact: ContactEntity?, deal: NewDealEntity?) ->

            InteractionsHostBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get { parametersOf(contact, deal) },
                sharedFeature = get(),
                coordinator = get()
            )
        }
    }
}

/**
 * Each helper returns a fixed id string, and the same helper feeds both a tab item and its page
 * fragment, so changing one string changes both ends together.
 */
private fun toInteractionsAllEventId() = "event_id:to_interactions_all"

private fun toInteractionsEventsEventId() = "event_id:to_interactions_events"

private fun toInteractionsTasksEventId() = "event_id:to_interactions_tasks"

private fun toInteractionsCallsEventId() = "event_id:to_interactions_calls"

private fun toInteractionsDealsEventId() = "event_id:to_interactions_deals"

private fun toInteractionsNotesEventId() = "event_id:to_interactions_notes"

private fun toInteractionsMessagesEventId() = "event_id:to_interactions_messages"

private fun toInteractionsFilesEventId() = "event_id:to_interactions_files"

private fun toInteractionsWebformResponsesEventId() = "event_id:to_interactions_webform_responses"

/**
 * Builds the Notes page fragment, tagged with the notes event id that the Notes tab item also
 * uses.
 */
private fun newNoteFragment(contact: ContactEntity?, deal: NewDealEntity?, outEventId: String?): Fragment {
    // With a deal this yields DealNote unless DealNote is null, since the right side of ?: is used
    // only for a null left side; without a deal it is Note.
    val activityType = if (deal != null) ActivityType.DealNote ?: ActivityType.Note else ActivityType.Note
    return InteractionsFragment.newInstance(contact, deal, activityType, toInteractionsNotesEventId(), outEventId)
}

/**
 * Builds the Messages page fragment with the messages event id, matching the Messages tab item.
 */
private fun newMessageFragment(contact: ContactEntity?, deal: NewDealEntity?, outEventId: String?): Fragment {
    // DealThread is chosen when a deal is given, falling back to Message only if DealThread is
    // null; otherwise the type is Message.
    val activityType = if (deal != null) ActivityType.DealThread ?: ActivityType.Message else ActivityType.Message
    return InteractionsFragment.newInstance(contact, deal, activityType, toInteractionsMessagesEventId(), outEventId)
}

private fun newFileFragment(contact: ContactEntity?, deal: NewDealEntity?, outEventId: String?): Fragment {
    // Same choice for files: DealFile with a deal, otherwise ContactAttachment. The files event
    // id is passed here, matching the Files tab item.
    val activityType = if (deal != null) ActivityType.DealFile ?: ActivityType.ContactAttachment else ActivityType.ContactAttachment
    return InteractionsFragment.newInstance(contact, deal, activityType, toInteractionsFilesEventId(), outEventId)
}
