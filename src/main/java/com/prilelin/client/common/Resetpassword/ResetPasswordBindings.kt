/*
 * Connects the reset-password feature to its view and to navigation. Feature news is bound at
 * construction and mapped to navigation events for the coordinator, while setup wires state into a
 * view model and view events back into wishes.
 */
package com.prilelin.client.common.Resetpassword

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.Resetpassword.ResetPasswordView.UiEvent.EmailChanged
import com.prilelin.client.common.Resetpassword.ResetPasswordView.UiEvent.ResendLinkClicked
import com.prilelin.client.common.Resetpassword.ResetPasswordView.UiEvent.ResetPasswordClicked
import com.prilelin.client.common.Resetpassword.ResetPasswordView.UiEvent.SignInClicked
import com.prilelin.client.common.navigation.Coordinator

class ResetPasswordBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ResetPasswordFeature,
    coordinator: Coordinator
) : AndroidBindings<ResetPasswordView>(lifecycleOwner) {

    init {
        // Bound in init rather than in setup, so sign-in navigation is wired from construction,
        // independently of any view.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                ResetPasswordFeature.News.SignInClicked -> ResetPasswordNavigationEvent.SignInClicked
            }
        })
    }

    override fun setup(view: ResetPasswordView) {
        // A null email in state reaches the view as an empty string.
        binder.bind(feature to view using { state ->
            ResetPasswordView.ViewModel(
                email = state.email ?: "",
                passwordResetedMessageVisible = state.passwordResetedMessageVisible,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // Each UI event maps to exactly one wish, and only EmailChanged carries data.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                is EmailChanged -> ResetPasswordFeature.Wish.ChangeEmail(
                    uiEvent.email
                )
                ResetPasswordClicked -> ResetPasswordFeature.Wish.ResetPassword
                ResendLinkClicked -> ResetPasswordFeature.Wish.ResendLink
                SignInClicked -> ResetPasswordFeature.Wish.ShowSignIn
            }
        })
    }
}
