// Stand-in for the app's backend: entry points (in-process start/stop for tests, and a blocking main).
package stubs.server

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking

/**
 * The stand-in backend: REST, the live websocket and the MLS delivery endpoints the app calls, on
 * 127.0.0.1 with its routes at the root, over one in-memory store.
 */
object StubServer {
    private val hub = LiveHub()
    internal val store = Store(hub)
    private var server: EmbeddedServer<*, *>? = null
    private var boundPort = 0

    /** Starts listening on 127.0.0.1:[port] (0 = a free port) and returns the bound port; if already running, returns its port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        if (server != null) return boundPort
        val started = embeddedServer(CIO, port = port, host = "127.0.0.1") { stubModule(store, hub) }.start(wait = false)
        boundPort = runBlocking { started.engine.resolvedConnectors().first().port }
        server = started
        return boundPort
    }

    /** Closes the live sockets and stops listening; the stored state stays until [reset]. */
    @Synchronized
    fun stop() {
        hub.closeAll()
        server?.stop(gracePeriodMillis = 100, timeoutMillis = 2_000)
        server = null
    }

    /** Clears all in-memory state (users, tokens, circles, messages, ...) and closes the live sockets. */
    fun reset() = store.reset()
}

/** Signs [username] in as `GET /auth/google/login?user=` does (user created on first use) and returns a bearer token. */
fun StubServer.tokenFor(username: String): String = store.signIn(username)

/** Port from `-Dstub.server.port`, else env `STUB_SERVER_PORT`, else 8080; blocks until the JVM is stopped. */
fun main() {
    val port = System.getProperty("stub.server.port")?.toIntOrNull()
        ?: System.getenv("STUB_SERVER_PORT")?.toIntOrNull()
        ?: 8080
    val bound = StubServer.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { StubServer.stop() })
    println("Stand-in backend on http://127.0.0.1:$bound - sign in at http://127.0.0.1:$bound/auth/google/login?user=alice")
    Thread.currentThread().join()
}
