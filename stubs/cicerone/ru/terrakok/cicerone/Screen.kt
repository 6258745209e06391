// Stand-in for Cicerone 5's Screen (ru.terrakok.cicerone.Screen), which no registry here serves.
// Written from the app's callers (NimbleScreen via SupportAppScreen), not from the library's source.
package ru.terrakok.cicerone

abstract class Screen {
    /** Names the screen on the fragment back stack; no app screen sets its own. */
    open val screenKey: String
        get() = javaClass.name
}
