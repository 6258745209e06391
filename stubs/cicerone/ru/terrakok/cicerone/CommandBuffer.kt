// Part of the stand-in for Cicerone 5 (ru.terrakok.cicerone), which no registry here serves:
// the navigator holder behind Router. Written from the app's callers (main/MainActivity.kt sets the
// navigator only between onResumeFragments and onPause), not from the library's source.
package ru.terrakok.cicerone

import ru.terrakok.cicerone.commands.Command

/**
 * Applies commands to the navigator that is set. While none is set, the commands are kept in order
 * and applied as soon as a navigator is set.
 */
internal class CommandBuffer : NavigatorHolder {

    private var navigator: Navigator? = null
    private val pendingCommands = ArrayDeque<Array<out Command>>()

    override fun setNavigator(navigator: Navigator) {
        this.navigator = navigator
        while (pendingCommands.isNotEmpty()) {
            navigator.applyCommands(pendingCommands.removeFirst())
        }
    }

    override fun removeNavigator() {
        navigator = null
    }

    fun executeCommands(commands: Array<out Command>) {
        val current = navigator
        if (current != null) {
            current.applyCommands(commands)
        } else {
            pendingCommands.addLast(commands)
        }
    }
}
