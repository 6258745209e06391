package com.prilelin.client.features.webformrespond.page

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformResponseEntity
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val webformRespondDetailsModule = module {
    scope<WebformRespondDetailsFragment> {

        scoped {
            (fragmentManager: FragmentManager) ->
            WebformRespondDetailsView(fragmentManager)
        }

        // Parameters are read by position, so callers must pass lifecycle owner, webform, users,
        // response and outEventId in this order; a mismatch only fails when this scope first
        // resolves the bindings.
        scoped<AndroidBindings<WebformRespondDetailsView>> {
            val viewLifecycleOwner = it.get<LifecycleOwner>(0)
            val webform = it.get<WebformEntity>(1)
            val users = it.get<List<*>>(2)
            val webformRespond = it.get<WebformResponseEntity>(3)
            val outEventId = it.get<String?>(4)
            // The feature receives just these three, in its own order.
            val feature = get<WebformRespondDetailsFeature> { parametersOf(webform, users, webformRespond) }
            val sharedFeature = get<SharedFeature>()
            val coordinator = get<Coordinator>()
            WebformRespondDetailsBindings(viewLifecycleOwner, feature, sharedFeature, outEventId, coordinator)
        }
    }
}
