/*
 * Connects the web message form feature to navigation, analytics and its view through the MVICore
 * binder. The news bindings are made in init, so they follow the lifecycle owner and exist before
 * any view does; setup later binds state to the view model and UI events to wishes. Each news
 * mapping returns null for news it ignores, and the binder drops those values.
 */
package com.prilelin.client.features.messagewebform

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.features.messagewebform.MessageWebFormView.UiEvent

class MessageWebFormBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: MessageWebFormFeature,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<MessageWebFormView>(lifecycleOwner) {

    init {
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                // Only BackClicked leads to navigation.
                MessageWebFormFeature.News.BackClicked -> MessageWebFormNavigationEvent.BackClicked
                else -> null
            }
        })

        binder.bind(feature.news to analyticsSender using { news ->
            when (news) {
                is MessageWebFormFeature.News.MessageFormShown -> AnalyticsEvent.NewMessage
                else -> null
            }
        })
    }

    override fun setup(view: MessageWebFormView) {
        // Arguments are positional, so their order must match the ViewModel constructor; a missing
        // form url becomes an empty string.
        binder.bind(feature to view using { state ->
            MessageWebFormView.ViewModel(
                state.messageFormUrl ?: "",
                state.accounts.isEmpty(),
                state.wantCloseForm,
                !state.resumed || !state.paused,
                state.isLoading,
                state.error
            )
        })

        // With no else branch this when compiles only while it covers every UiEvent, so a new UI
        // event must be given a wish here.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                UiEvent.BackClicked -> MessageWebFormFeature.Wish.CloseScreen
                UiEvent.Resumed -> MessageWebFormFeature.Wish.ResumeScreen
                UiEvent.Paused -> MessageWebFormFeature.Wish.PauseScreen
                UiEvent.ConnectEmailAccountClicked -> MessageWebFormFeature.Wish.ConnectEmailAccount
                UiEvent.CloseFormConfirmed -> MessageWebFormFeature.Wish.ConfirmClosingForm
                UiEvent.CloseFormCanceled -> MessageWebFormFeature.Wish.CancelClosingForm
                is UiEvent.AttachFileClicked -> MessageWebFormFeature.Wish.ChooseFile(
                    uiEvent.registryOwner, uiEvent.filePathCallback
                )
            }
        })
    }
}
