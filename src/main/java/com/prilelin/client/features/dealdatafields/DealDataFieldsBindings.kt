/*
 * Wires the deal data fields screen together with MVICore bindings: UI events become feature
 * wishes, and feature state is mapped to a view model for the view to render. Feature news goes to
 * two sinks: navigation through the coordinator and, on back, a shared event for whoever opened
 * the screen. Shared events arriving under inEventId make the feature reload the deal or its
 * fields. The shared-event and news bindings start at construction, while the view bindings start
 * only once setup receives a view.
 */
package com.prilelin.client.features.dealdatafields

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateNewDealFieldsSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNewDealSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener

/**
 * outEventId is nullable, and when it is null, going back publishes nothing to the shared feature.
 */
internal class DealDataFieldsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: DealDataFieldsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<DealDataFieldsView>(lifecycleOwner) {

    init {
        // Only the two update events trigger a reload, and any other event type on this id falls
        // through the when and is ignored.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateNewDealSharedEvent -> feature.accept(DealDataFieldsFeature.Wish.LoadDeal)
                is UpdateNewDealFieldsSharedEvent -> feature.accept(DealDataFieldsFeature.Wish.LoadDealFields)
            }
        }

        binder.bind(feature.news to sharedFeature using { news ->
            when {
                // All other news maps to null, which the binder drops, so only a back click with
                // an outEventId produces a shared event.
                news == DealDataFieldsFeature.News.BackClicked && outEventId != null ->
                    UpdateNewDealFieldsSharedEvent(outEventId)
                else -> null
            }
        })

        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                // Back triggers both this navigation event and, when outEventId is set, the shared
                // event above. The edit event carries inEventId, the same id the listener above is
                // registered with.
                DealDataFieldsFeature.News.BackClicked -> DealDataFieldsNavigationEvent.BackClicked
                is DealDataFieldsFeature.News.EditFieldsClicked -> DealDataFieldsNavigationEvent.EditFieldsClicked(news.activityId, inEventId)
                is DealDataFieldsFeature.News.SendEmailClicked -> DealDataFieldsNavigationEvent.SendEmailClicked(news.email)
            }
        })
    }

    override fun setup(view: DealDataFieldsView) {

        // Copies state fields one to one, and selectedFieldValues is the only one renamed, to
        // fieldValues.
        binder.bind(feature to view using { state ->
            DealDataFieldsView.ViewModel(
                users = state.users,
                fields = state.fields,
                fieldValues = state.selectedFieldValues,
                fieldValuesVisible = state.fieldValuesVisible,
                usersVisible = state.usersVisible,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // The when is the lambda's result, so it must cover every UiEvent case, and each case maps
        // to exactly one wish.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                DealDataFieldsView.UiEvent.BackClicked -> DealDataFieldsFeature.Wish.CloseScreen
                DealDataFieldsView.UiEvent.EditClicked -> DealDataFieldsFeature.Wish.EditFields
                is DealDataFieldsView.UiEvent.TextFieldChanged -> DealDataFieldsFeature.Wish.ChangeTextField(uiEvent.fieldId, uiEvent.value)
                is DealDataFieldsView.UiEvent.ShowFieldValuesClicked -> DealDataFieldsFeature.Wish.ShowFieldValues(uiEvent.fieldId)
                is DealDataFieldsView.UiEvent.FieldValueChanged -> DealDataFieldsFeature.Wish.ChangeFieldValue(uiEvent.value)
                DealDataFieldsView.UiEvent.HideFieldValuesClicked -> DealDataFieldsFeature.Wish.HideFieldValues
                is DealDataFieldsView.UiEvent.ChooseUserClicked -> DealDataFieldsFeature.Wish.ShowUsers(uiEvent.fieldId)
                is DealDataFieldsView.UiEvent.UserFieldValueChanged -> DealDataFieldsFeature.Wish.ChangeUserFieldValue(uiEvent.value)
                DealDataFieldsView.UiEvent.ChooseUserCanceled -> DealDataFieldsFeature.Wish.HideUsers
                is DealDataFieldsView.UiEvent.EmailClicked -> DealDataFieldsFeature.Wish.SendEmail(uiEvent.email)
            }
        })
    }

}
