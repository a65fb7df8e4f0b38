// Server stand-in (not the real server): HTTP JSON API and the TCP protocol, in memory, on 127.0.0.1.
// Start: mvn -q test-compile exec:java -Dexec.mainClass=com.calvalix.tk.stubs.StubServerKt -Dexec.args="HTTP_PORT TCP_PORT [MIN_VERSION]"
package com.calvalix.tk.stubs

/** Port 0 picks a free port; httpPort/tcpPort tell which after start(). SKELETON: TCP side to be written. */
class StubServer(httpPort: Int = 0, val tcpPortWanted: Int = 0, minProtocolVersion: Int = 1) {
    val store = Store(minProtocolVersion)
    val http = Http(store, httpPort)
    val httpPort: Int get() = http.port
    val tcpPort: Int get() = TODO("tcp")

    fun start(): StubServer {
        registerAuthRoutes(http, store)
        registerChatRoutes(http, store)
        registerContactRoutes(http, store)
        registerUserRoutes(http, store)
        registerGroupRoutes(http, store)
        registerSearchRoutes(http, store)
        http.start()
        return this
    }

    fun stop() {
        http.stop()
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 5100, args.getOrNull(2)?.toInt() ?: 1).start()
    println("stand-in server: http://127.0.0.1:${server.httpPort} tcp 127.0.0.1:${server.tcpPort}")
}
