package com.prilelin.client.di

import android.accounts.AccountManager
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.prilelin.client.authentication.NimbleAuthenticator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.social.GoogleAuthCallbackManager
import com.prilelin.client.common.social.MicrosoftAuthCallbackManager
import com.prilelin.client.common.vendor.gson.SerializeNullTypeAdapterFactory
import com.prilelin.client.domain.evironment.EnvironmentManager
import com.prilelin.client.domain.notification.PushNotificationInitializer
import com.prilelin.client.notification.IntercomPushNotificationInitializer
import com.vanniktech.rxpermission.RealRxPermission
import com.vanniktech.rxpermission.RxPermission
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The system services, preferences and app-wide helpers that repositories, use cases and screens
 * get from Koin.
 */
val appModule = module {
    // The app's default preferences. AppAuthRepository.clearData wipes this same file on log-out,
    // and EnvironmentManager keeps the chosen environment in it.
    single<SharedPreferences> { PreferenceManager.getDefaultSharedPreferences(androidContext()) }
    single { AccountManager.get(androidContext()) }
    // Request fields marked SerializeNull are written even when null.
    single<Gson> { GsonBuilder().registerTypeAdapterFactory(SerializeNullTypeAdapterFactory()).create() }
    // One channel for the results screens hand each other (SharedEvents).
    single { SharedFeature() }
    single { WorkManager.getInstance(androidContext()) }
    single { NotificationManagerCompat.from(androidContext()) }
    single { androidContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    single<RxPermission> { RealRxPermission.getInstance(androidApplication()) }
    single<PushNotificationInitializer> { IntercomPushNotificationInitializer(androidApplication()) }
    single { NimbleAuthenticator(androidContext()) }

    // Every environment's base URL ends with "/" because the endpoints are relative paths. The
    // system property nimble.server.url, or the preference of the same name, points every
    // environment at one server instead, e.g. the stand-in server on this machine.
    single {
        val serverUrl = System.getProperty(KEY_SERVER_URL)
            ?: get<SharedPreferences>().getString(KEY_SERVER_URL, null)
        EnvironmentManager(
            sharedPrefs = get(),
            isReleaseBuildType = false,
            baseUrlProd = serverUrl ?: BASE_URL_PROD,
            baseUrlDev = serverUrl ?: BASE_URL_DEV,
            oneSignalAppIdProd = "",
            intercomAppIdProd = "",
            intercomKeyProd = "",
            mixpanelKeyProd = "",
            oneSignalAppIdDev = "",
            intercomAppIdDev = "",
            intercomKeyDev = "",
            mixpanelKeyDev = ""
        )
    }

    single {
        GoogleAuthCallbackManager(
            GoogleSignIn.getClient(
                androidContext(),
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
            )
        )
    }
    // The Microsoft log-in page is served by the current environment's back end.
    single { MicrosoftAuthCallbackManager(androidContext(), get<EnvironmentManager>().currentEnvironment.baseUrl) }
}

/**
 * Names the system property and the preference that override the back end's address.
 */
const val KEY_SERVER_URL = "nimble.server.url"

private const val BASE_URL_PROD = "https://app.crm.example/"

/**
 * Filled with the environment id, e.g. "https://vbox1.crm.example/".
 */
private const val BASE_URL_DEV = "https://%s.crm.example/"
