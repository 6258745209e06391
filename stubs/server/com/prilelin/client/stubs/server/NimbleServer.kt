// Stands in for the app's server: the HTTP/JSON back end that NimbleWebApi talks to (the storage
// that UploadFilesWebApi puts files to is BlobStorage, started with it). It runs on okhttp's
// MockWebServer with a Dispatcher, keeps every record in memory and answers each call from what
// was stored. Tests start it in-process with NimbleServer.start(port);
// `main` starts it at the port that the system property nimble.server.port gives, on 127.0.0.1 or
// the loopback address that nimble.server.host gives.
package com.prilelin.client.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object NimbleServer {

    const val PORT_PROPERTY = "nimble.server.port"
    const val HOST_PROPERTY = "nimble.server.host"
    const val DEFAULT_HOST = "127.0.0.1"
    const val DEFAULT_PORT = 8089

    /**
     * Starts a fresh server with an empty store on 127.0.0.1. Port 0 takes any free port; the
     * base URL the app needs is `http://127.0.0.1:${server.port}/`.
     */
    @JvmStatic
    @JvmOverloads
    fun start(port: Int = 0, host: String = DEFAULT_HOST): MockWebServer {
        val server = MockWebServer()
        server.dispatcher = NimbleDispatcher(Store())
        server.start(InetAddress.getByName(host), port)
        BlobStorage.start(host)
        return server
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = System.getProperty(PORT_PROPERTY)?.toIntOrNull() ?: args.firstOrNull()?.toIntOrNull() ?: DEFAULT_PORT
        val host = System.getProperty(HOST_PROPERTY) ?: DEFAULT_HOST
        val server = start(port, host)
        println("Stand-in server listening at http://$host:${server.port}/")
        Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
        Thread.currentThread().join()
    }
}

/** One request as the routes see it. */
internal class Call(
    val request: RecordedRequest,
    val url: HttpUrl,
    val params: Map<String, String>,
    val body: JsonElement?,
    val rawBody: String,
) {
    lateinit var user: JsonObject

    val userId: String get() = user.str("id").orEmpty()
    val company: String get() = user.str("_company").orEmpty()

    /** This server's address as the app reached it (its Host header), for the links it hands out. */
    val baseUrl: String
        get() = request.getHeader("Host")?.let { "http://$it/" } ?: url.newBuilder().encodedPath("/").query(null).build().toString()

    fun p(name: String): String = params[name].orEmpty()
    fun q(name: String): String? = url.queryParameter(name)
    fun qInt(name: String, default: Int): Int = q(name)?.toIntOrNull() ?: default
    fun qBool(name: String): Boolean? = q(name)?.let { it == "true" || it == "1" }
    val json: JsonObject get() = body?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    /** Form fields of an application/x-www-form-urlencoded body. */
    fun form(name: String): String? = rawBody.split("&").map { it.split("=", limit = 2) }
        .firstOrNull { it[0] == name }?.getOrNull(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }
}

internal class Route(val method: String, pattern: String, val open: Boolean, val handler: (Call) -> MockResponse) {
    val parts = pattern.trim('/').split("/")
    val literals = parts.count { !it.startsWith("{") }

    fun match(method: String, segments: List<String>): Map<String, String>? {
        if (method != this.method || segments.size != parts.size) return null
        val params = HashMap<String, String>()
        parts.forEachIndexed { i, part ->
            if (part.startsWith("{")) params[part.trim('{', '}')] = segments[i]
            else if (part != segments[i]) return null
        }
        return params
    }
}

internal class Router {
    val routes = mutableListOf<Route>()
    fun get(pattern: String, open: Boolean = false, handler: (Call) -> MockResponse) { routes += Route("GET", pattern, open, handler) }
    fun post(pattern: String, open: Boolean = false, handler: (Call) -> MockResponse) { routes += Route("POST", pattern, open, handler) }
    fun put(pattern: String, open: Boolean = false, handler: (Call) -> MockResponse) { routes += Route("PUT", pattern, open, handler) }
    fun delete(pattern: String, open: Boolean = false, handler: (Call) -> MockResponse) { routes += Route("DELETE", pattern, open, handler) }
}

internal fun ok(body: JsonElement): MockResponse =
    MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(gson.toJson(body.public()))

/** For calls the app reads as Completable. */
internal fun done(): MockResponse = ok(JsonObject())

/** An error the app's RxErrorHandlingCallAdapterFactory reads as an ErrorEntity. */
internal fun fail(code: Int, message: String, humanReadable: String? = message): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
        .setBody(gson.toJson(obj("message" to message, "human_readable_error" to humanReadable)))

internal fun notFound(what: String) = fail(404, "$what not found")

internal class NimbleDispatcher(private val store: Store) : Dispatcher() {

    private val router = Router().apply {
        authRoutes(store)
        contactRoutes(store)
        activityRoutes(store)
        dealRoutes(store)
        messageRoutes(store)
        settingsRoutes(store)
        fileRoutes(store)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return fail(400, "bad request")
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val method = request.method.orEmpty().uppercase()
        val rawBody = request.body.clone().readUtf8()
        val (route, params) = router.routes
            .mapNotNull { route -> route.match(method, segments)?.let { route to it } }
            .maxByOrNull { it.first.literals }
            ?: return fail(404, "No such endpoint: $method /${segments.joinToString("/")}")
        val call = Call(request, url, params, parseJson(rawBody), rawBody)
        return synchronized(store) {
            if (!route.open) {
                val token = tokenOf(request.getHeader("Authorization"))
                val user = token?.let { store.sessions[it] }?.let { store.users[it] }
                    ?: return@synchronized fail(401, "unauthorized", "Your session has ended. Please sign in again.")
                call.user = user
            }
            try {
                route.handler(call)
            } catch (e: Exception) {
                fail(500, e.toString(), "A server error occurred.")
            }
        }
    }

    /** The app sends `Nimble token="..."`; a bare or Bearer token is taken as well. */
    private fun tokenOf(header: String?): String? {
        if (header.isNullOrBlank()) return null
        Regex("token=\"?([^\",]+)\"?").find(header)?.let { return it.groupValues[1] }
        return header.removePrefix("Bearer ").trim()
    }
}
