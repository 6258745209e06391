package com.prilelin.client.features.socialinfo.signals.page

import androidx.lifecycle.LifecycleOwner
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.domain.entities.SocialSignalFilterType
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val signalsPageModule = module {
    // One view and one bindings object per page fragment.
    scope<SignalsPageFragment> {
        scoped { SignalsPageView() }
        // The contact and the signal filter go to the feature, in this order.
        scoped<AndroidBindings<SignalsPageView>> { (lifecycleOwner: LifecycleOwner, contactId: String, filterType: SocialSignalFilterType) ->
            SignalsPageBindings(
                lifecycleOwner,
                get<SignalsPageFeature> { parametersOf(contactId, filterType) }
            )
        }
    }
}
