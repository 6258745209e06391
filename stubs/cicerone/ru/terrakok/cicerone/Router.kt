// Stand-in for Cicerone 5's Router (ru.terrakok.cicerone.Router), which no registry here serves.
// Written from the app's callers (navigation/NimbleRouter.kt, common/navigation/NimbleRouter.kt and
// the coordinators' router calls), not from the library's source.
package ru.terrakok.cicerone

import ru.terrakok.cicerone.commands.Back
import ru.terrakok.cicerone.commands.BackTo
import ru.terrakok.cicerone.commands.Command
import ru.terrakok.cicerone.commands.Forward
import ru.terrakok.cicerone.commands.Replace

/**
 * Turns navigation calls into commands and hands them to the command buffer, which applies them to
 * the navigator that is set, or keeps them until one is.
 */
open class Router {

    internal val commandBuffer = CommandBuffer()

    /** Opens the screen on top of the current one. */
    fun navigateTo(screen: Screen) {
        executeCommands(Forward(screen))
    }

    /** Drops every screen and shows this one as the only one. */
    fun newRootScreen(screen: Screen) {
        executeCommands(BackTo(null), Replace(screen))
    }

    /** Shows the screen in place of the current one. */
    fun replaceScreen(screen: Screen) {
        executeCommands(Replace(screen))
    }

    /** Closes the current screen. */
    fun exit() {
        executeCommands(Back())
    }

    protected open fun executeCommands(vararg commands: Command) {
        commandBuffer.executeCommands(commands)
    }
}
