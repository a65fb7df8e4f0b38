// Server stand-in (not the real server): a small JSON router on the JDK's HTTP server.
package com.calvalix.tk.stubs

import com.calvalix.tk.dto.ApiError
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** A refused call: the status and message reach the client as an ApiError. */
class HttpError(val status: Int, message: String) : Exception(message)

/** One request: path parameters, query, body, and the caller's uid when a valid token came with it. */
class Call(val exchange: HttpExchange, val params: Map<String, String>, val store: Store) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    val token: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    /** The caller's uid; 401 without a valid token. */
    val uid: String get() = store.sessions[token]?.uid ?: throw HttpError(401, "未登录或登录已过期")

    inline fun <reified T> body(): T = json.decodeFromString(serializer<T>(), bytes.toString(Charsets.UTF_8))
}

class Http(private val store: Store, port: Int) {
    private class Route(val method: String, val pattern: List<String>, val handler: Call.() -> Any?)

    private val routes = mutableListOf<Route>()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    /** Registers a handler; a path part written {name} is a parameter. The result is sent as is: [reply] makes JSON of a value. */
    fun route(method: String, path: String, handler: Call.() -> Any?) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    fun start() {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> handle(ex) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val parts = ex.requestURI.path.trim('/').split('/')
        var status = 200
        val out: ByteArray = try {
            val (route, params) = routes.asSequence().filter { it.method == ex.requestMethod && it.pattern.size == parts.size }
                .mapNotNull { r -> match(r.pattern, parts)?.let { r to it } }.firstOrNull()
                ?: throw HttpError(404, "not found: ${ex.requestURI.path}")
            val result = synchronized(store) { route.handler(Call(ex, params, store)) }
            when (result) {
                is ByteArray -> result
                null, Unit -> "{}".toByteArray()
                else -> result.toString().toByteArray()
            }
        } catch (e: HttpError) {
            status = e.status
            json.encodeToString(ApiError.serializer(), ApiError(e.status, e.message ?: "")).toByteArray()
        } catch (e: Exception) {
            status = 400
            json.encodeToString(ApiError.serializer(), ApiError(400, e.message ?: e.toString())).toByteArray()
        }
        ex.sendResponseHeaders(status, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun match(pattern: List<String>, parts: List<String>): Map<String, String>? {
        val params = mutableMapOf<String, String>()
        for ((p, v) in pattern.zip(parts)) {
            if (p.startsWith("{")) params[p.trim('{', '}')] = URLDecoder.decode(v, "UTF-8") else if (p != v) return null
        }
        return params
    }
}

val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** The JSON of a value, as a handler's result. */
inline fun <reified T> reply(value: T): ByteArray = json.encodeToString(serializer<T>(), value).toByteArray()
