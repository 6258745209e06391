// Stand-in for Cicerone 5's SupportAppNavigator (ru.terrakok.cicerone.android.support), which no
// registry here serves. Written from the app's callers (di/NavigationModule.kt builds the app's
// navigator from the activity and the container id; main/MainActivity.kt sets it on the holder and
// moves the task back itself when the back stack is empty), not from the library's source.
package ru.terrakok.cicerone.android.support

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import ru.terrakok.cicerone.Navigator
import ru.terrakok.cicerone.Screen
import ru.terrakok.cicerone.commands.Back
import ru.terrakok.cicerone.commands.BackTo
import ru.terrakok.cicerone.commands.Command
import ru.terrakok.cicerone.commands.Forward
import ru.terrakok.cicerone.commands.Replace

/**
 * Shows screens as Fragments in one container. The root screen's fragment is not on the fragment
 * back stack; each screen opened on top of it is, named by its screen key. Screens that give an
 * activity Intent are started as activities instead.
 */
open class SupportAppNavigator(
    protected val activity: FragmentActivity,
    protected val fragmentManager: FragmentManager,
    protected val containerId: Int
) : Navigator {

    constructor(activity: FragmentActivity, containerId: Int) :
        this(activity, activity.supportFragmentManager, containerId)

    // Screen keys of the back stack entries, oldest first, as they will be once the transactions
    // of this batch have run.
    protected val localStackCopy = mutableListOf<String>()

    override fun applyCommands(commands: Array<out Command>) {
        fragmentManager.executePendingTransactions()
        copyStackToLocal()
        commands.forEach { applyCommand(it) }
    }

    protected open fun applyCommand(command: Command) {
        when (command) {
            is Forward -> activityForward(command)
            is Replace -> activityReplace(command)
            is BackTo -> backTo(command)
            is Back -> fragmentBack()
        }
    }

    private fun copyStackToLocal() {
        localStackCopy.clear()
        for (i in 0 until fragmentManager.backStackEntryCount) {
            localStackCopy.add(fragmentManager.getBackStackEntryAt(i).name.orEmpty())
        }
    }

    protected open fun activityForward(command: Forward) {
        val screen = command.screen as SupportAppScreen
        val intent = screen.getActivityIntent(activity)
        if (intent != null) {
            activity.startActivity(intent)
        } else {
            fragmentForward(command)
        }
    }

    protected open fun fragmentForward(command: Forward) {
        val screen = command.screen as SupportAppScreen
        val fragment = createFragment(screen) ?: return errorWhileCreateScreen(screen)
        val transaction = fragmentManager.beginTransaction()
        setupFragmentTransaction(command, fragmentManager.findFragmentById(containerId), fragment, transaction)
        transaction
            .replace(containerId, fragment)
            .addToBackStack(screen.screenKey)
            .commit()
        localStackCopy.add(screen.screenKey)
    }

    protected open fun activityReplace(command: Replace) {
        val screen = command.screen as SupportAppScreen
        val intent = screen.getActivityIntent(activity)
        if (intent != null) {
            activity.startActivity(intent)
            activity.finish()
        } else {
            fragmentReplace(command)
        }
    }

    protected open fun fragmentReplace(command: Replace) {
        val screen = command.screen as SupportAppScreen
        val fragment = createFragment(screen) ?: return errorWhileCreateScreen(screen)
        if (localStackCopy.isNotEmpty()) {
            // The top entry goes and the new screen takes its place on the back stack.
            fragmentManager.popBackStack()
            localStackCopy.removeAt(localStackCopy.lastIndex)
            val transaction = fragmentManager.beginTransaction()
            setupFragmentTransaction(command, fragmentManager.findFragmentById(containerId), fragment, transaction)
            transaction
                .replace(containerId, fragment)
                .addToBackStack(screen.screenKey)
                .commit()
            localStackCopy.add(screen.screenKey)
        } else {
            // The root screen is replaced and stays off the back stack.
            val transaction = fragmentManager.beginTransaction()
            setupFragmentTransaction(command, fragmentManager.findFragmentById(containerId), fragment, transaction)
            transaction
                .replace(containerId, fragment)
                .commit()
        }
    }

    protected open fun backTo(command: BackTo) {
        val screen = command.screen
        if (screen == null) {
            backToRoot()
            return
        }
        val index = localStackCopy.lastIndexOf(screen.screenKey)
        if (index >= 0) {
            // Pops every entry above the last one with this key.
            fragmentManager.popBackStack(screen.screenKey, 0)
            while (localStackCopy.size > index + 1) {
                localStackCopy.removeAt(localStackCopy.lastIndex)
            }
        } else {
            backToUnexisting(screen)
        }
    }

    private fun backToRoot() {
        // A null name with the inclusive flag pops the whole back stack, down to the root screen.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        localStackCopy.clear()
    }

    protected open fun fragmentBack() {
        if (localStackCopy.isNotEmpty()) {
            fragmentManager.popBackStack()
            localStackCopy.removeAt(localStackCopy.lastIndex)
        } else {
            activityBack()
        }
    }

    /** Back on the root screen closes the activity. */
    protected open fun activityBack() {
        activity.finish()
    }

    /** A BackTo for a screen not on the stack goes back to the root. */
    protected open fun backToUnexisting(screen: Screen) {
        backToRoot()
    }

    protected open fun createFragment(screen: SupportAppScreen): Fragment? = screen.getFragment()

    /** Lets a subclass add animations or shared elements to each fragment transaction. */
    protected open fun setupFragmentTransaction(
        command: Command,
        currentFragment: Fragment?,
        nextFragment: Fragment?,
        fragmentTransaction: FragmentTransaction
    ) {
    }

    /** A screen that gives neither an Intent nor a Fragment can't be shown. */
    protected open fun errorWhileCreateScreen(screen: SupportAppScreen) {
        throw RuntimeException("Can't create a screen: " + screen.screenKey)
    }
}
