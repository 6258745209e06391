/*
 * Declares the Koin definitions for the company info screen. They are scoped to each
 * CompanyInfoFragment, so its view and bindings last only as long as that fragment's scope.
 */
package com.prilelin.client.features.companyinfo

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.domain.entities.ContactCompanyEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

private val inEventId: String
    get() = "event_id:to_contact_info"

val companyInfoModule = module {
    scope<CompanyInfoFragment> {
        // Only the first parameter is destructured, so the fragment and companies passed alongside
        // it go unused here.
        scoped { (context: AppCompatActivity) -> CompanyInfoView(context) }

        // The companies list is passed on to resolve the feature. The sender and coordinator are
        // resolved without parameters.
        scoped<AndroidBindings<CompanyInfoView>> { (lifecycleOwner: LifecycleOwner, companies: List<ContactCompanyEntity>) ->
            CompanyInfoBindings(
                lifecycleOwner = lifecycleOwner,
                feature = get { parametersOf(companies) },
                inEventId = inEventId,
                analyticsSender = get(),
                coordinator = get()
            )
        }
    }
}
