/*
 * Navigation events the company info screen can emit, each carrying the data its destination
 * needs. BackClicked carries no data, so one object serves every use.
 */
package com.prilelin.client.features.companyinfo

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity

sealed class CompanyInfoNavigationEvent : NavigationEvent {
    class ShowCompanyProfileClicked(val contactId: String, val outEventId: String) :
        CompanyInfoNavigationEvent()

    class SendEmailClicked(val email: String) : CompanyInfoNavigationEvent()
    class LogCallClicked(val contact: ContactEntity, val phoneNumber: String) :
        CompanyInfoNavigationEvent()

    object BackClicked : CompanyInfoNavigationEvent()
}
