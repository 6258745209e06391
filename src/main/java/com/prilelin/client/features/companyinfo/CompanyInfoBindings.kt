/*
 * Wires the company-info screen together. In init, the feature's News are mapped to navigation
 * events for the coordinator, and call news also go to analytics, so both bindings exist before
 * any view is set up. setup then turns each State into the view's ViewModel and maps the view's
 * UiEvents to Wishes.
 */
package com.prilelin.client.features.companyinfo

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator

/**
 * inEventId is not used by the feature; it only travels with company-profile navigation events.
 */
class CompanyInfoBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: CompanyInfoFeature,
    inEventId: String,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<CompanyInfoView>(lifecycleOwner) {

    init {
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                // Each News maps to exactly one navigation event. Only ShowCompanyProfileClicked
                // adds inEventId.
                CompanyInfoFeature.News.BackClicked -> CompanyInfoNavigationEvent.BackClicked
                is CompanyInfoFeature.News.ShowCompanyProfileClicked -> CompanyInfoNavigationEvent.ShowCompanyProfileClicked(news.contactId, inEventId)
                is CompanyInfoFeature.News.SendEmailClicked -> CompanyInfoNavigationEvent.SendEmailClicked(news.email)
                is CompanyInfoFeature.News.LogCallClicked -> CompanyInfoNavigationEvent.LogCallClicked(news.contact, news.phoneNumber)
            }
        })

        // Only LogCallClicked is reported, as Called. Every other News maps to null, which the
        // binder does not pass on.
        binder.bind(feature.news to analyticsSender using { news ->
            when (news) {
                is CompanyInfoFeature.News.LogCallClicked -> AnalyticsEvent.Called
                else -> null
            }
        })
    }

    /**
     * A company with no matching info gets null, no insights entry gives null, and no people entry
     * gives an empty list.
     */
    override fun setup(view: CompanyInfoView) {
        // One card per company: its own contact record, insights and people, matched by its id.
        binder.bind(feature to view using { state ->
            CompanyInfoView.ViewModel(
                items = state.companies.map { company ->
                    CompanyInfoView.CompanyInfoItem(
                        company = company,
                        companyInfo = state.companiesInfo.firstOrNull { it.id == company.contactId },
                        companyInsights = state.companiesInsights[company.contactId],
                        companyContacts = state.companiesContacts[company.contactId].orEmpty()
                    )
                },
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // Each UiEvent becomes exactly one Wish; BackClicked becomes CloseScreen.
        binder.bind(view to feature using { event ->
            when (event) {
                CompanyInfoView.UiEvent.BackClicked -> CompanyInfoFeature.Wish.CloseScreen
                is CompanyInfoView.UiEvent.ShowCompanyProfileClicked -> CompanyInfoFeature.Wish.ShowCompanyProfile(event.contactId)
                is CompanyInfoView.UiEvent.CompanyProfileFavoriteClicked -> CompanyInfoFeature.Wish.ChangeCompanyImportance(event.contact)
                is CompanyInfoView.UiEvent.WebUrlClicked -> CompanyInfoFeature.Wish.ShowWebUrl(event.webUrl)
                is CompanyInfoView.UiEvent.EmailClicked -> CompanyInfoFeature.Wish.SendEmail(event.email)
                is CompanyInfoView.UiEvent.PhoneNumberClicked -> CompanyInfoFeature.Wish.CallPhoneNumber(event.contact, event.phoneNumber)
                is CompanyInfoView.UiEvent.LocationClicked -> CompanyInfoFeature.Wish.ShowLocation(event.location)
            }
        })
    }
}
