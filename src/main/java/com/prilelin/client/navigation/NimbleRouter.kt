/*
 * Extends the Cicerone router so that each command is first handled by the base router and then
 * applied to a local screen list. The screen it leads to is published through a behavior relay.
 * Subscribers get the latest published screen as soon as they subscribe, then every later change.
 * Commands whose screen is not a NimbleScreen leave the list alone.
 */
package com.prilelin.client.navigation

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.ObservableSource
import io.reactivex.Observer
import ru.terrakok.cicerone.Router
import ru.terrakok.cicerone.commands.Back
import ru.terrakok.cicerone.commands.BackTo
import ru.terrakok.cicerone.commands.Command
import ru.terrakok.cicerone.commands.Forward
import ru.terrakok.cicerone.commands.Replace

class NimbleRouter private constructor(
    private val screensSubject: BehaviorRelay<NimbleScreen>
) : Router(), ObservableSource<NimbleScreen> {

  constructor() : this(BehaviorRelay.create<NimbleScreen>())

  // Local copy of the navigation stack, kept in step with every executed command
  private var screens = listOf<NimbleScreen>()

  override fun executeCommands(vararg commands: Command) {
    super.executeCommands(*commands)
    commands.forEach {
      when (it) {
        is Back -> {
          // With only one screen on the stack, a back command changes nothing and emits nothing.
          if (screens.size > 1) {
            screens = screens.dropLast(1)
            screensSubject.accept(screens.last())
          }
        }
        is BackTo -> {
          // A back-to without a screen returns to the root screen.
          if (it.screen == null && screens.size > 1) {
            screens = screens.take(1)
            screensSubject.accept(screens.first())
          }
          (it.screen as? NimbleScreen)?.let { screen ->
            val index = screens.lastIndexOf(screen)
            if (index >= 0) {
              // Cuts the stack so it ends at the last copy of the screen, e.g. [A,B,A,C] back to A
              // gives [A,B,A]. A screen that is not on the stack leaves it unchanged but is still
              // emitted.
              screens = screens.slice(0..index)
            }
            screensSubject.accept(screen)
          }
        }
        is Forward -> {
          (it.screen as? NimbleScreen)?.let { screen ->
            screens = screens + screen
            screensSubject.accept(screen)
          }
        }
        is Replace -> {
          (it.screen as? NimbleScreen)?.let { screen ->
            screens = screens.dropLast(1) + screen
            screensSubject.accept(screen)
          }
        }
      }
    }
  }

  override fun subscribe(observer: Observer<in NimbleScreen>) {
    screensSubject.subscribe(observer)
  }
}
