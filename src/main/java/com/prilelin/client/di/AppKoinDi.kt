/*
 * Starts Koin for the application with Koin's own logging turned off and the modules from
 * getModules(). middlewares sets up debug logging for MVICore bindings.
 */
package com.prilelin.client.di

import android.app.Application
import android.util.Log
import com.badoo.binder.middleware.config.MiddlewareConfiguration
import com.badoo.binder.middleware.config.Middlewares
import com.badoo.binder.middleware.config.WrappingCondition
import com.badoo.mvicore.consumer.middleware.LoggingMiddleware
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

fun setup(application: Application) {
    startKoin {
        androidLogger(Level.NONE)
        androidContext(application)
        modules(getModules())
    }
}

fun middlewares() {
    // Each call adds another configuration that always wraps consumers with logging to Log.d, so
    // calling this twice logs every event twice.
    Middlewares.configurations.add(
        MiddlewareConfiguration(
            WrappingCondition.Always,
            listOf { LoggingMiddleware(it) { Log.d("Nimble", it) } }
        )
    )
}
