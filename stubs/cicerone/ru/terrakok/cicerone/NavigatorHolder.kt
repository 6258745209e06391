// Stand-in for Cicerone 5's NavigatorHolder (ru.terrakok.cicerone.NavigatorHolder), which no
// registry here serves. Written from the app's callers (main/MainActivity.kt), not from the
// library's source.
package ru.terrakok.cicerone

interface NavigatorHolder {
    fun setNavigator(navigator: Navigator)
    fun removeNavigator()
}
