/*
 * Hosts the app's single navigation container and turns every launch or relaunch intent into a
 * HandleAppBundle wish for the MVI feature. In onCreate the Koin-injected bindings wire the view
 * to the feature, and the view observes the activity lifecycle. The Cicerone navigator is attached
 * only between onResumeFragments and onPause. On each resume it asks Play Core for an immediate
 * in-app update. The companion builds intents whose extras keys are the constants at the bottom.
 */
package com.prilelin.client.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.app.makeStatusBarTransparentDark
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prilelin.client.R
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.main.MainFeature.Wish
import com.prilelin.client.navigation.NimbleRouter
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeActivity
import org.koin.core.parameter.parametersOf
import ru.terrakok.cicerone.Navigator
import ru.terrakok.cicerone.NavigatorHolder

class MainActivity : ScopeActivity() {
    private val router: NimbleRouter by inject()
    private val navigatorHolder: NavigatorHolder by inject()
    /**
     * The navigator receives this activity and the container id, so fragment screens are placed
     * into R.id.container.
     */
    private val navigator: Navigator by inject { parametersOf(this, R.id.container) }
    private val bindings: MainBindings by inject { parametersOf(this) }
    private val mviView: MainView by inject { parametersOf(this) }
    private val feature: MainFeature by inject()
    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. A non-OK code, such as the user cancelling the
     * immediate update, is only logged.
     */
    private val updateAppActivityResultLauncher: ActivityResultLauncher<IntentSenderRequest> =
        this.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                FirebaseCrashlytics.getInstance().log("Update flow failed! Result code: ${result.resultCode}")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies before any view is created.
        setTheme(R.style.AppThemeBase)
        super.onCreate(savedInstanceState)
        makeStatusBarTransparentDark()

        // Makes this activity resolvable from Koin, also as a plain Activity
        getKoin().declare(this, secondaryTypes = listOf(Activity::class))

        // The bindings connect the view to the feature first. Only then does the view start
        // following lifecycle events and take the decor view as its root.
        bindings.setup(mviView)
        lifecycle.addObserver(mviView)
        mviView.setContentView(window.decorView)

        // Handles the intent that created the activity. Later intents arrive through onNewIntent.
        feature.accept(Wish.HandleAppBundle(getAppBundleFromIntent(intent)))

        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // With no fragment back stack left, the task goes to the background instead of
                    // finishing the activity. Otherwise the router pops one screen.
                    if (supportFragmentManager.backStackEntryCount == 0) moveTaskToBack(true)
                    else router.exit()
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the update check repeats each time the user returns.
        checkForUpdates()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Cicerone's holder buffers router commands while no navigator is set. Attaching here,
        // after fragments resume, avoids fragment transactions against a paused activity.
        navigatorHolder.setNavigator(navigator)
    }

    override fun onPause() {
        super.onPause()
        navigatorHolder.removeNavigator()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Called when this running instance receives another intent, for example from one of the
        // companion builders. Its extras go through the same path as the launch intent.
        feature.accept(Wish.HandleAppBundle(getAppBundleFromIntent(intent)))
    }

    private fun checkForUpdates() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                try {
                    // IMMEDIATE starts the blocking full-screen update flow. Its result comes back
                    // through updateAppActivityResultLauncher.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        updateAppActivityResultLauncher,
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                    )
                } catch (exception: IntentSender.SendIntentException) {
                    FirebaseCrashlytics.getInstance().recordException(exception)
                }
            }
        }
    }

    companion object {
        /**
         * NEW_TASK allows starting from a non-activity context. CLEAR_TOP removes activities above
         * an existing MainActivity.
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        /**
         * Starts the given intent unchanged, so the caller chooses its target and flags.
         */
        fun start(
            context: Context,
            intent: Intent
        ) {
            context.startActivity(intent)
        }

        /**
         * Both enums are stored by ordinal. The reader must map the ints back, and reordering enum
         * constants changes what already-issued intents mean. activityId may be null.
         */
        fun getActivityIntent(
            context: Context,
            activityType: ActivityType,
            activityId: String?,
            notificationType: NotificationType
        ): Intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRAS_ACTIVITY_TYPE, activityType.ordinal)
            .putExtra(EXTRAS_ACTIVITY_ID, activityId)
            .putExtra(EXTRAS_NOTIFICATION_TYPE, notificationType.ordinal)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        fun getEmailTrackingIntent(
            context: Context,
            messageId: String
        ): Intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRAS_MESSAGE_ID, messageId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        /**
         * messageId may be null. It shares EXTRAS_MESSAGE_ID with getEmailTrackingIntent, so the
         * tracked id and subject distinguish this intent.
         */
        fun getTrackHistoryIntent(
            context: Context,
            trackedId: String,
            messageId: String?,
            subject: String
        ): Intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRAS_TRACKED_ID, trackedId)
            .putExtra(EXTRAS_MESSAGE_ID, messageId)
            .putExtra(EXTRAS_SUBJECT, subject)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        fun getContactIntent(
            context: Context,
            contactId: String
        ): Intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRAS_CONTACT_ID, contactId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        /**
         * responseId may be null, while webformId is always put.
         */
        fun getWebformIntent(
            context: Context,
            webformId: String,
            responseId: String?
        ): Intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRAS_WEBFORM_ID, webformId)
            .putExtra(EXTRAS_RESPONSE_ID, responseId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        /**
         * These keys are shared between the builders above and whatever reads the extras. Renaming
         * one breaks intents already created, such as pending notifications.
         */
        const val EXTRAS_ACTIVITY_ID = "extras:activity_id"
        const val EXTRAS_ACTIVITY_TYPE = "extras:activity_type"
        const val EXTRAS_NOTIFICATION_TYPE = "extras:notification_type"
        const val EXTRAS_MESSAGE_ID = "extras:message_id"
        const val EXTRAS_TRACKED_ID = "extras:tracked_id"
        const val EXTRAS_SUBJECT = "extras:subject"
        const val EXTRAS_CONTACT_ID = "extras:contact_id"
        const val EXTRAS_WEBFORM_ID = "extras:webform_id"
        const val EXTRAS_RESPONSE_ID = "extras:response_id"
    }
}
