/*
 * Declares a view and a bindings object that live once per CompanyContactsFragment scope. The
 * bindings combine a feature built for the given company name, other resolved dependencies and a
 * fixed event id. Callers must pass parameters in the order each lambda unpacks them.
 */
package com.prilelin.client.features.companycontacts

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val companyContactsModule = module {

    scope<CompanyContactsFragment> {
        scoped { (activity: AppCompatActivity, fragmentManager: FragmentManager) ->
            CompanyContactsView(activity, fragmentManager)
        }

        scoped<AndroidBindings<CompanyContactsView>> { (lifecycleOwner: LifecycleOwner, companyName: String) ->
            CompanyContactsBindings(
                    lifecycleOwner,
                    get<CompanyContactsFeature> { parametersOf(companyName) },
                    get(),
                    inEventId(),
                    get())
        }

    }
}

private fun inEventId() = "event_id:to_company_contacts"
