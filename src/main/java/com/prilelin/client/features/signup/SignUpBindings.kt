/*
 * Connects the sign-up feature to its view and to navigation through the binder from
 * AndroidBindings, which is built with the given lifecycle owner. The news-to-coordinator link is
 * made at construction, so navigation is bound even before a view exists. The two view links,
 * state into a view model and UI events into wishes, are made only when setup is called.
 */
package com.prilelin.client.features.signup

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator

class SignUpBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: SignUpFeature,
    coordinator: Coordinator
) : AndroidBindings<SignUpView>(lifecycleOwner) {

    init {
        binder.bind(
            feature.news to coordinator using { news: SignUpFeature.News ->
                when (news) {
                    SignUpFeature.News.UserSignedUp -> SignUpNavigationEvent.UserSignedUp
                    SignUpFeature.News.SignInClicked -> SignUpNavigationEvent.SignInClicked
                }
            }
        )
    }

    override fun setup(view: SignUpView) {
        // Null text fields become empty strings, so a state with firstName null shows an empty
        // first-name field. The flags and the error pass through unchanged.
        binder.bind(feature to view using { state: SignUpFeature.State ->
            SignUpView.ViewModel(
                firstName = state.firstName ?: "",
                lastName = state.lastName ?: "",
                email = state.email ?: "",
                company = state.company ?: "",
                password = state.password ?: "",

                passwordHidden = state.passwordHidden,
                acceptAgreement = state.acceptAgreement,
                receiveNews = state.receiveNews,
                isLoading = state.isLoading,

                error = state.error
            )
        })

        // Text-change events copy the new value into the matching wish, and click events map to
        // wishes that carry no data. Every UiEvent case is listed with no else branch.
        binder.bind(view to feature using { uiEvent: SignUpView.UiEvent ->
            when (uiEvent) {
                is SignUpView.UiEvent.FirstNameChanged -> SignUpFeature.Wish.ChangeFirstName(
                    uiEvent.firstName
                )
                is SignUpView.UiEvent.LastNameChanged -> SignUpFeature.Wish.ChangeLastName(
                    uiEvent.lastName
                )
                is SignUpView.UiEvent.EmailChanged -> SignUpFeature.Wish.ChangeEmail(uiEvent.email)
                is SignUpView.UiEvent.CompanyChanged -> SignUpFeature.Wish.ChangeCompany(
                    uiEvent.company
                )
                is SignUpView.UiEvent.PasswordChanged -> SignUpFeature.Wish.ChangePassword(
                    uiEvent.password
                )

                SignUpView.UiEvent.HidePasswordClicked -> SignUpFeature.Wish.HidePassword
                SignUpView.UiEvent.TermsOfServiceClicked -> SignUpFeature.Wish.ShowTermsOfService
                SignUpView.UiEvent.PrivacyPolicyClicked -> SignUpFeature.Wish.ShowPrivacyPolicy

                // These toggle wishes carry no value, so any new checkbox value has to come from
                // the feature's current state.
                SignUpView.UiEvent.AcceptAgreementClicked -> SignUpFeature.Wish.ChangeAcceptAgreement
                SignUpView.UiEvent.ReceiveNewsClicked -> SignUpFeature.Wish.ChangeReceiveNews

                SignUpView.UiEvent.SignUpClicked -> SignUpFeature.Wish.SignUp
                SignUpView.UiEvent.SignInClicked -> SignUpFeature.Wish.ShowSignIn
            }
        })
    }

}
