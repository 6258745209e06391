package com.prilelin.client

import android.os.Looper
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf

/** Runs the main looper at least [ms], then until no call of [client] has been running for a while (15 s at most). */
fun idleUntilQuiet(client: OkHttpClient, ms: Long) {
    val start = System.currentTimeMillis()
    var quiet = 0
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
        quiet = if (client.dispatcher.runningCallsCount() == 0) quiet + 1 else 0
        val waited = System.currentTimeMillis() - start
    } while (waited < 15_000 && (waited < ms || quiet < 10))
}
