// Stand-in for Cicerone 5's SupportAppScreen (ru.terrakok.cicerone.android.support), which no
// registry here serves. Written from the app's callers (NimbleScreen in navigation/ and
// common/navigation/), not from the library's source.
package ru.terrakok.cicerone.android.support

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import ru.terrakok.cicerone.Screen

/**
 * A screen shown either as a Fragment in the navigator's container or as an Activity started from
 * an Intent. A screen that overrides neither gives null for both.
 */
abstract class SupportAppScreen : Screen() {

    open fun getFragment(): Fragment? = null

    open fun getActivityIntent(context: Context): Intent? = null
}
