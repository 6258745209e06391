/*
 * Wires the sign-in feature to its view and to navigation with MVICore bindings. Feature news is
 * mapped onto matching SignInNavigationEvent values and sent to the coordinator from construction
 * onward. Once setup receives the view, each feature state becomes a ViewModel for rendering, and
 * each UI event becomes the matching feature Wish. All connections go through the binder that
 * AndroidBindings builds for the given lifecycle owner.
 */
package com.prilelin.client.features.signin

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.features.signin.SignInFeature.Wish.ChangeEmail
import com.prilelin.client.features.signin.SignInFeature.Wish.ChangePassword
import com.prilelin.client.features.signin.SignInFeature.Wish.HidePassword
import com.prilelin.client.features.signin.SignInFeature.Wish.ShowResetPassword
import com.prilelin.client.features.signin.SignInFeature.Wish.ShowSignUp
import com.prilelin.client.features.signin.SignInFeature.Wish.SignIn
import com.prilelin.client.features.signin.SignInFeature.Wish.SignInWithGoogle
import com.prilelin.client.features.signin.SignInFeature.Wish.SignInWithMicrosoft
import com.prilelin.client.features.signin.SignInView.UiEvent
import com.prilelin.client.features.signin.SignInView.ViewModel

class SignInBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: SignInFeature,
    coordinator: Coordinator
) : AndroidBindings<SignInView>(lifecycleOwner) {

    init {
        // Bound in init rather than in setup, so navigation news reaches the coordinator without
        // waiting for a view; the when is used as a value and must be exhaustive, so a new News
        // case needs a mapping here.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                SignInFeature.News.SignUpClicked -> SignInNavigationEvent.SignUpClicked
                SignInFeature.News.ResetPasswordClicked -> SignInNavigationEvent.ResetPasswordClicked
                SignInFeature.News.UserSignedIn -> SignInNavigationEvent.UserSignedIn
                SignInFeature.News.OnboardingShown -> SignInNavigationEvent.OnboardingShown
            }
        })
    }

    override fun setup(view: SignInView) {
        // A null email or password becomes an empty string, so the view always gets non-null text;
        // a fresh state with email null renders an empty field.
        binder.bind(feature to view using { state ->
            ViewModel(
                state.email ?: "",
                state.password ?: "",
                state.passwordHidden,
                state.isLoading,
                state.error
            )
        })

        // Events that carry data pass it into the wish, and both social sign-in wishes receive the
        // event's registryOwner unchanged.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                is UiEvent.EmailChanged -> ChangeEmail(uiEvent.email)
                is UiEvent.PasswordChanged -> ChangePassword(uiEvent.password)
                UiEvent.HidePasswordClicked -> HidePassword
                UiEvent.SignInClicked -> SignIn
                UiEvent.SignUpClicked -> ShowSignUp
                UiEvent.ResetPasswordClicked -> ShowResetPassword
                is UiEvent.SignInWithMicrosoftClicked -> SignInWithMicrosoft(uiEvent.registryOwner)
                is UiEvent.SignInWithGoogleClicked -> SignInWithGoogle(uiEvent.registryOwner)
            }
        })
    }

}
