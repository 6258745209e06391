// Stand-in for Cicerone 5's commands (ru.terrakok.cicerone.commands), which no registry here
// serves. Written from the app's callers (the NimbleRouter copies read Forward/Replace/BackTo.screen),
// not from the library's source.
package ru.terrakok.cicerone.commands

import ru.terrakok.cicerone.Screen

interface Command

/** Opens the screen on top of the stack. */
class Forward(val screen: Screen) : Command

/** Puts the screen in place of the top one. */
class Replace(val screen: Screen) : Command

/** Closes the top screen. */
class Back : Command

/** Closes screens down to the given one; a null screen means down to the root. */
class BackTo(val screen: Screen?) : Command
