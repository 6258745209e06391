// Stand-in for Cicerone 5's Navigator (ru.terrakok.cicerone.Navigator), which no registry here
// serves. Written from the app's callers (di/NavigationModule.kt, main/MainActivity.kt), not from
// the library's source.
package ru.terrakok.cicerone

import ru.terrakok.cicerone.commands.Command

interface Navigator {
    fun applyCommands(commands: Array<out Command>)
}
