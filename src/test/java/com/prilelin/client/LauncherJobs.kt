package com.prilelin.client

import org.junit.After
import org.junit.BeforeClass

/** A test class of jobs run from the launcher: the stand-in server starts once for the class, and each test gets its own app. */
abstract class LauncherJobs {
    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = AppRun.startServer()
    }

    @After
    fun stop() = AppRun.stop()
}
