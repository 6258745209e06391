// Stand-in for Cicerone 5 (ru.terrakok.cicerone.Cicerone), which no registry here serves.
// Written from the app's callers (di/NavigationModule.kt), not from the library's source.
package ru.terrakok.cicerone

/**
 * Holds one router and the navigator holder that router sends its commands through.
 */
class Cicerone<T : Router> private constructor(val router: T) {

    fun getNavigatorHolder(): NavigatorHolder = router.commandBuffer

    companion object {
        @JvmStatic
        fun <T : Router> create(router: T): Cicerone<T> = Cicerone(router)
    }
}
