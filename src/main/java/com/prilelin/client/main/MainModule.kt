package com.prilelin.client.main

import androidx.lifecycle.LifecycleOwner
import org.koin.dsl.module

val mainModule = module {

    scope<MainActivity> {
        // The activity must be passed as a parameter when resolving.
        scoped { (activity: MainActivity) -> MainView(activity) }

        // The feature lives in the root scope and is shared with this activity scope
        scoped { getKoin().scopeRegistry.rootScope.get<MainFeature>() }

        // The lifecycle owner must be passed in. The get() calls resolve feature, coordinator and
        // analytics sender by type.
        scoped {
            (lifecycleOwner: LifecycleOwner) ->
            MainBindings(
                lifecycleOwner,
                get(),
                get(),
                get()
            )
        }
    }
}
