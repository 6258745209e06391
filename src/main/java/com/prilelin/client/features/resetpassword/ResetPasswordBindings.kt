/*
 * Wires the reset-password feature to its view and to navigation with MVICore binders. Feature
 * news reaches the coordinator as soon as the object is built. The view's bindings are made only
 * when setup receives a view. State flows out to the view as a ViewModel, and UI events flow back
 * in as wishes.
 */
package com.prilelin.client.features.resetpassword

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.News
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.Wish
import com.prilelin.client.features.resetpassword.ResetPasswordView.UiEvent
import com.prilelin.client.features.resetpassword.ResetPasswordView.ViewModel

class ResetPasswordBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ResetPasswordFeature,
    coordinator: Coordinator
) : AndroidBindings<ResetPasswordView>(lifecycleOwner) {

    init {
        // This binding is made in init, not in setup, so SignInClicked news reaches the
        // coordinator even before a view is attached.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                News.SignInClicked -> ResetPasswordNavigationEvent.SignInClicked
            }
        })
    }

    override fun setup(view: ResetPasswordView) {
        // Each feature state is mapped to a ViewModel, and a null email is shown as an empty
        // string.
        binder.bind(feature to view using { state ->
            ViewModel(
                state.email.orEmpty(),
                state.passwordResetedMessageVisible,
                state.isLoading,
                state.error
            )
        })

        // Each UI event maps to exactly one wish, and the exhaustive when must grow with any new
        // UiEvent.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                is UiEvent.EmailChanged -> Wish.ChangeEmail(uiEvent.email)

                UiEvent.ResetPasswordClicked -> Wish.ResetPassword
                UiEvent.ResendLinkClicked -> Wish.ResendLink
                UiEvent.SignInClicked -> Wish.ShowSignIn
            }
        })
    }
}
