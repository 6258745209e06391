/*
 * Starts the app process: WorkManager is wired to build workers through Koin, and onCreate brings
 * up Firebase, the Rx error handler and dependency setup before the Intercom, OneSignal and
 * Bugfender SDKs. The two injected fields are resolved lazily, so they are first read inside
 * setupIntercom, after setup(this) has run. The SDK setup methods read the current environment's
 * keys from environmentManager, and OneSignal's click handler receives analyticsSender.
 */
package com.prilelin.client

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.multidex.MultiDex
import androidx.work.Configuration
import androidx.work.DelegatingWorkerFactory
import com.bugfender.sdk.Bugfender
import com.google.firebase.FirebaseApp
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.di.middlewares
import com.prilelin.client.di.setup
import com.prilelin.client.domain.evironment.EnvironmentManager
import com.prilelin.client.notification.getNotificationOpenHandler
import com.prilelin.client.rx.RxErrorHandler
import com.onesignal.OneSignal
import io.intercom.android.sdk.Intercom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.workmanager.factory.KoinWorkerFactory
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NimbleApplication : Application(), Configuration.Provider, KoinComponent {

    /**
     * WorkManager reads this when it initializes on demand; DelegatingWorkerFactory asks each
     * added factory in turn, here only Koin's, so workers can get injected dependencies.
     */
    override val workManagerConfiguration: Configuration = Configuration.Builder()
        .setWorkerFactory(
            DelegatingWorkerFactory()
                .apply {
                    addFactory(KoinWorkerFactory())
                },
        )
        .build()

    private val environmentManager: EnvironmentManager by inject()
    private val analyticsSender: AnalyticsSender by inject()

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        RxErrorHandler.setErrorHandler()
        setup(this)
        setupIntercom()
        setupOneSignal()
        setupBugfender()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // before any SDK starts.
        MultiDex.install(this)
    }

    private fun setupIntercom() {
        Intercom.initialize(
            this,
            environmentManager.currentEnvironment.intercomKey,
            environmentManager.currentEnvironment.intercomAppId,
        )
        Intercom.client().handlePushMessage()
        // Notification channels exist only from API 26; on older versions this block is skipped,
        // and creating an existing channel id again on later launches does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "intercom_push_channel",
                    "Push Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "intercom_actions_channel",
                    "Actions Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
    }

    private fun setupOneSignal() {
        OneSignal.initWithContext(this, environmentManager.currentEnvironment.oneSignalAppId)
        // requestPermission suspends, so it runs in its own IO coroutine; onCreate does not wait
        // for it and registers the click listener right away.
        CoroutineScope(Dispatchers.IO).launch {
            OneSignal.notifications.requestPermission(true)
        }
        OneSignal.notifications.addClickListener(getNotificationOpenHandler(applicationContext, analyticsSender))
    }

    private fun setupBugfender() {
        // Only when the build flag is set; otherwise Bugfender is not initialized and
        // middlewares() is never called.
        if (BuildConfig.ENABLE_BUGFENDER) {
            Bugfender.init(this, "YOUR_BUGFENDER_APP_KEY", true)
            Bugfender.enableLogcatLogging()
            middlewares()
        }
    }
}
