package com.prilelin.client.di

import com.google.gson.Gson
import com.prilelin.client.authentication.Oauth2Authenticator
import com.prilelin.client.authentication.Oauth2Interceptor
import com.prilelin.client.common.vendor.retrofit.RxErrorHandlingCallAdapterFactory
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.datasources.UploadFilesWebApi
import com.prilelin.client.domain.evironment.EnvironmentManager
import com.prilelin.client.domain.repositories.AuthRepository
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Resolves a dependency only when it is first needed, e.g. to break a cycle between definitions.
 */
fun <T> provide(provider: () -> T): T = provider()

/**
 * The back end's HTTP stack. Every call to NimbleWebApi carries the account's token through
 * Oauth2Interceptor, and a 401 goes through Oauth2Authenticator. The base URL is the current
 * environment's, read once when the first API is built.
 */
val networkModule = module {
    single { Oauth2Interceptor(get(), androidContext()) }
    single { Oauth2Authenticator { get<AuthRepository>() } }

    single {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(get<Oauth2Interceptor>())
            .authenticator(get<Oauth2Authenticator>())
            .build()
    }

    single {
        Retrofit.Builder()
            .baseUrl(get<EnvironmentManager>().currentEnvironment.baseUrl)
            .client(get())
            .addConverterFactory(GsonConverterFactory.create(get<Gson>()))
            .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
            .build()
    }

    single<NimbleWebApi> { get<Retrofit>().create(NimbleWebApi::class.java) }

    // Uploads go straight to the storage URL the back end hands out, which takes no account
    // headers, so this client has neither the interceptor nor the authenticator.
    single(named(UPLOAD_CLIENT)) {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    single<UploadFilesWebApi> {
        Retrofit.Builder()
            .baseUrl(get<EnvironmentManager>().currentEnvironment.baseUrl)
            .client(get(named(UPLOAD_CLIENT)))
            .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
            .build()
            .create(UploadFilesWebApi::class.java)
    }
}

private const val UPLOAD_CLIENT = "upload_client"
private const val TIMEOUT_SECONDS = 60L
private const val UPLOAD_TIMEOUT_SECONDS = 300L
