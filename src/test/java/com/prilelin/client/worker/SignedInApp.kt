package com.prilelin.client.worker

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.prilelin.client.NimbleApplication
import com.prilelin.client.di.KEY_SERVER_URL
import com.prilelin.client.domain.usecases.SignInUseCase
import com.prilelin.client.domain.repositories.SessionsRepository
import com.prilelin.client.stubs.server.NimbleServer
import okhttp3.mockwebserver.MockWebServer
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The app as the launcher starts it (NimbleApplication with its Koin modules) against the stand-in
 * server, with a user signed up and signed in through the app's own use cases. The server starts
 * before the application (startServer in a @BeforeClass), as the app reads its address at start.
 */
class SignedInApp(val email: String, val password: String = "secret") {
    val server: MockWebServer get() = running!!
    val app: NimbleApplication get() = RuntimeEnvironment.getApplication() as NimbleApplication

    inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    fun signIn() = apply {
        get<SessionsRepository>().signUp("Ann", "Lee", email, null, password, false).blockingGet()
        get<SignInUseCase>()(email, password).blockingAwait()
    }

    /** Builds a worker the way WorkManager does: through the app's configured WorkerFactory. */
    fun <W : ListenableWorker> worker(type: Class<W>, input: Data = Data.EMPTY): W {
        val direct = Executor { it.run() }
        val factory = app.workManagerConfiguration.workerFactory
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            EmptyCoroutineContext, WorkManagerTaskExecutor(direct), factory,
            ProgressUpdater { _, _, _ -> error("no progress") },
            ForegroundUpdater { _, _, _ -> error("no foreground") }
        )
        @Suppress("UNCHECKED_CAST")
        return factory.createWorkerWithDefaultFallback(app, type.name, params) as W
    }

    /** Each test gets its own application, which starts Koin again. */
    fun close() = stopKoin()

    companion object {
        private var running: MockWebServer? = null

        fun startServer() {
            running = NimbleServer.start()
            System.setProperty(KEY_SERVER_URL, running!!.url("/").toString())
        }

        fun stopServer() {
            System.clearProperty(KEY_SERVER_URL)
            running?.shutdown()
        }
    }
}
