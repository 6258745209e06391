// Stands in for the file storage that the app's server hands out upload targets for (a blob store
// reached over HTTPS). The app builds the upload address itself from the target's form_data, as
// https://{storage_host}/{container_name}/{blob_name}?{sas_token}, and PUTs the file's bytes there
// (UploadFilesWebApi) with no account headers. So this storage listens with HTTPS on the stand-in
// server's own host, one listener per host, all with the one self-signed certificate that the JDK's
// keytool makes for this JVM (for the first host's name and address). The app runs in the same JVM
// (Robolectric), so making it also makes the JVM's default trust store (javax.net.ssl.trustStore)
// the JDK's CAs plus this certificate, once: trust managers made after that all trust it.
package com.prilelin.client.stubs.server

import com.google.gson.JsonObject
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

internal object BlobStorage {

    private const val PASSWORD = "storage"
    private const val TRUST_FILE = "nimble-trust.p12"
    private const val KEYS_PROPERTY = "nimble.storage.keystore"
    private val listeners = HashMap<String, MockWebServer>()

    /** The SAS token of each upload target handed out, to the store and upload it names. */
    private val targets = ConcurrentHashMap<String, Pair<Store, JsonObject>>()

    /** Starts the storage for [host] unless it runs already; returns its `host:port`. */
    @Synchronized
    fun start(host: String): String {
        val listener = listeners.getOrPut(host) { listen(host) }
        return "$host:${listener.port}"
    }

    /** The form_data of an upload target: the parts the app builds the upload address from. */
    fun target(store: Store, upload: JsonObject, host: String, sasToken: String): JsonObject {
        targets[sasToken] = store to upload
        return obj(
            "storage_host" to start(host),
            "container_name" to "uploads-${upload.str("_company")}",
            "blob_name" to upload.str("data_id"),
            "sas_token" to sasToken,
        )
    }

    private fun listen(host: String): MockWebServer {
        // Robolectric loads this object once per sandbox: each finds the certificate by the property.
        val keys = File(System.getProperty(KEYS_PROPERTY) ?: certify(host))
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        // The JDK's TLS (taken while Robolectric's Conscrypt isn't installed yet) sets up its key
        // exchange groups once per JVM, at its first engine, from the providers installed then;
        // under Conscrypt that fails, so the first engine is made now.
        tls.createSSLEngine()
        return MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            dispatcher = StorageDispatcher()
            start(InetAddress.getByName(host), 0)
        }
    }

    /** Makes this JVM's storage certificate for [host]'s name and address, trusted; returns its keystore's path. */
    private fun certify(host: String): String {
        val keys = File(Files.createTempDirectory("nimble-storage").toFile(), "storage.p12")
        val address = InetAddress.getByName(host)
        val san = "dns:${address.hostName},ip:${address.hostAddress}"
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "storage", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=$host", "-ext", "san=$san", "-storetype", "PKCS12", "-keystore", keys.path,
            "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start().let { it.inputStream.readBytes(); it.waitFor() }
        check(made == 0) { "keytool could not make the storage's certificate" }
        trust(KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD.toCharArray()) } })
        System.setProperty(KEYS_PROPERTY, keys.path)
        return keys.path
    }

    /** The JDK's own CAs and the storage certificate become the JVM's default trust store. */
    private fun trust(keyStore: KeyStore) {
        val trusted = KeyStore.getInstance("PKCS12")
        trusted.load(null, null)
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        if (cacerts.exists()) {
            val jdk = KeyStore.getInstance(KeyStore.getDefaultType()).apply { cacerts.inputStream().use { load(it, null) } }
            jdk.aliases().toList().forEach { trusted.setCertificateEntry(it, jdk.getCertificate(it)) }
        }
        val certificate = keyStore.getCertificate("storage") as X509Certificate
        trusted.setCertificateEntry("nimble-storage-${certificate.serialNumber}", certificate)
        val file = File(Files.createTempDirectory("nimble-trust").toFile(), TRUST_FILE)
        file.outputStream().use { trusted.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** A PUT of a blob stores the bytes with the upload its SAS token names. */
    private class StorageDispatcher : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val (store, upload) = request.requestUrl?.encodedQuery?.let { targets[it] }
                ?: return MockResponse().setResponseCode(403)
            if (request.method != "PUT") return MockResponse().setResponseCode(405)
            val bytes = request.body.readByteArray()
            synchronized(store) {
                upload.addProperty("_content", Base64.getEncoder().encodeToString(bytes))
                upload.addProperty("_bytes", bytes.size.toLong())
            }
            return MockResponse().setResponseCode(201)
        }
    }
}
