/*
 * Extends the Cicerone router so that, after the base class handles a batch of commands, a local
 * mirror of the screen stack is updated and the new top screen is pushed to a relay. Observers get
 * the latest screen on subscribing, then each change. Commands whose screen is not a NimbleScreen
 * leave the mirror as it was and emit nothing.
 */
package com.prilelin.client.common.navigation

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.ObservableSource
import io.reactivex.Observer
import ru.terrakok.cicerone.Router
import ru.terrakok.cicerone.commands.Back
import ru.terrakok.cicerone.commands.BackTo
import ru.terrakok.cicerone.commands.Command
import ru.terrakok.cicerone.commands.Forward
import ru.terrakok.cicerone.commands.Replace

class NimbleRouter : Router(), ObservableSource<NimbleScreen> {

    // Local copy of the navigation stack; the current top screen is emitted to subscribers
    private var screens = listOf<NimbleScreen>()

    /**
     * A BehaviorRelay replays its latest value to new subscribers and never terminates.
     */
    private val screensSubject = BehaviorRelay.create<NimbleScreen>()

    override fun executeCommands(vararg commands: Command) {
        // The base router handles the commands first; the mirror is then updated one command at a
        // time, in order.
        super.executeCommands(*commands)
        commands.forEach { command ->
            when (command) {
                is Back -> {
                    // Back on a one-screen stack changes nothing and emits nothing, so the root is
                    // never popped.
                    if (screens.size > 1) {
                        screens = screens.dropLast(1)
                        screensSubject.accept(screens.last())
                    }
                }
                is BackTo -> {
                    // A back-to without a screen returns to the root screen.
                    if (command.screen == null && screens.size > 1) {
                        screens = screens.take(1)
                        screensSubject.accept(screens.first())
                    }
                    (command.screen as? NimbleScreen)?.let {
                        // Trims to the last match, e.g. [A, B, C, B, D] back to B gives [A, B, C,
                        // B].
                        screens.indexOfLast { s -> s == it }.takeIf { i -> i >= 0 }?.let { index ->
                            screens = screens.slice(0..index)
                        }
                        screensSubject.accept(it)
                    }
                }
                is Forward -> {
                    (command.screen as? NimbleScreen)?.let {
                        screens = screens + it
                        screensSubject.accept(it)
                    }
                }
                is Replace -> {
                    (command.screen as? NimbleScreen)?.let {
                        // On an empty stack dropLast yields an empty list, so the result is just
                        // [it].
                        screens = screens.dropLast(1) + it
                        screensSubject.accept(it)
                    }
                }
            }
        }
    }

    override fun subscribe(observer: Observer<in NimbleScreen>) {
        screensSubject.subscribe(observer)
    }
}
