/*
 * Sends HTTP requests to the configured server with HttpURLConnection on the IO dispatcher,
 * mapping JSON bodies with one shared Json instance. Typed get, post, put and delete encode the
 * body, call request and decode the reply text into the reified type, while upload and download
 * move raw bytes. Every call goes through open and then check. open resolves the URL against the
 * current base URL and adds the bearer token. check turns a non-2xx status into ApiException.
 */
package com.calvalix.tk.client

import com.calvalix.tk.dto.ApiError
import com.calvalix.tk.dto.LoginRequest
import com.calvalix.tk.dto.LoginResponse
import com.calvalix.tk.dto.RegisterRequest
import com.calvalix.tk.storage.TokenStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The JSON HTTP API at config.baseUrl. The session's token goes in the Authorization header;
 * a refused call throws [ApiException] with the server's message.
 */
class ApiClient(private var config: ServerConfig) {
    val tokenStorage = TokenStorage()

    /** Set by the session that uses this client. */
    @Volatile
    var accessToken: String? = null

    val baseUrl: String get() = config.baseUrl
    val tcpHost: String get() = config.tcpHost
    val tcpPort: Int get() = config.tcpPort

    fun updateConfig(baseUrl: String, tcpHost: String) {
        // Only the base URL and the host change, and the port stays. Connections opened afterwards
        // use the new values.
        config = config.copy(baseUrl = baseUrl, tcpHost = tcpHost)
    }

    suspend fun login(account: String, password: String): LoginResponse =
        post("/api/auth/login", LoginRequest(account, password, UserContext.DEVICE_ID, UserContext.DEVICE_NAME))

    suspend fun register(account: String, password: String, code: String): LoginResponse =
        post("/api/auth/register", RegisterRequest(account, password, code))

    /** token, uid and user JSON of the stored session, or null. */
    fun restoreSession(): Triple<String, String, String>? = tokenStorage.loadSession()

    /**
     * Public inline functions can only call public members, which is why request, decode and json
     * are public.
     */
    suspend inline fun <reified T> get(path: String): T = decode(request("GET", path, null))

    suspend inline fun <reified B, reified T> post(path: String, body: B): T = decode(request("POST", path, json.encodeToString(serializer<B>(), body)))

    suspend inline fun <reified B, reified T> put(path: String, body: B): T = decode(request("PUT", path, json.encodeToString(serializer<B>(), body)))

    suspend inline fun <reified T> delete(path: String): T = decode(request("DELETE", path, null))

    inline fun <reified T> decode(text: String): T = json.decodeFromString(serializer<T>(), text)

    /** POSTs raw bytes to path with the file name in a query parameter; returns the response text. */
    suspend fun upload(path: String, bytes: ByteArray, fileName: String): String =
        send("POST", "$path?name=" + URLEncoder.encode(fileName, "UTF-8"), bytes, "application/octet-stream")

    /** GETs raw bytes from a server path or a full URL. */
    suspend fun download(pathOrUrl: String): ByteArray = withContext(Dispatchers.IO) {
        val conn = open("GET", pathOrUrl)
        // A failed status throws before any body is read.
        check(conn)
        conn.inputStream.use { it.readBytes() }
    }

    suspend fun request(method: String, path: String, bodyJson: String?): String =
        send(method, path, bodyJson?.toByteArray(), "application/json")

    private suspend fun send(method: String, path: String, body: ByteArray?, contentType: String): String =
        withContext(Dispatchers.IO) {
            val conn = open(method, path)
            if (body != null) {
                // The body is written before check reads responseCode, because reading the status
                // is what completes the request.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                conn.outputStream.use { it.write(body) }
            }
            check(conn)
            conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        }

    private fun open(method: String, pathOrUrl: String): HttpURLConnection {
        // A value starting with http is used as it is. Otherwise a trailing slash on the base URL
        // is trimmed before the path is appended, so a base URL ending in / and a path starting
        // with / do not produce a double slash.
        val url = if (pathOrUrl.startsWith("http")) pathOrUrl else baseUrl.trimEnd('/') + pathOrUrl
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // The timeouts are 10 s to connect and 30 s to read, given in milliseconds.
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        accessToken?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        return conn
    }

    private fun check(conn: HttpURLConnection) {
        val status = conn.responseCode
        if (status in 200..299) return
        val text = conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        // Example: a 404 with no parsable error body throws code 404, status 404 and the message
        // HTTP 404. A JSON error body supplies its own code and message instead.
        throw ApiException(error?.code ?: status, status, error?.message ?: "HTTP $status")
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
