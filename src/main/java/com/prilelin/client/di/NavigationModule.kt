/*
 * Registers navigation in Koin. A single Cicerone instance supplies both the shared router and the
 * navigator holder, while each requested navigator is built fresh for a given activity and
 * container.
 */
package com.prilelin.client.di

import androidx.fragment.app.FragmentActivity
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.navigation.NimbleAppNavigator
import com.prilelin.client.navigation.MainCoordinator
import com.prilelin.client.navigation.NimbleRouter
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import ru.terrakok.cicerone.Cicerone
import ru.terrakok.cicerone.Navigator
import ru.terrakok.cicerone.NavigatorHolder

val navigationModule: Module = module {
    // Created once, when the module block runs, so the router and the holder come from the same
    // Cicerone and router commands reach whichever navigator is set on that holder.
    val cicerone = Cicerone.create(NimbleRouter())
    single { cicerone.router } bind NimbleRouter::class
    // Resolves the router registered above through its NimbleRouter binding.
    single { MainCoordinator(get<NimbleRouter>()) } bind Coordinator::class
    single<NavigatorHolder> { cicerone.getNavigatorHolder() }
    // parameters: host activity and the id of the fragment container
    factory<Navigator> { (activity: FragmentActivity, containerId: Int) ->
        NimbleAppNavigator(
            activity,
            containerId
        )
    }
}
