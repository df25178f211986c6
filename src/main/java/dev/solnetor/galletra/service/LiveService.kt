/*
 * Keeps one reconnecting WebSocket to the server's live events endpoint and republishes what
 * arrives. start launches a loop that waits for a stored token, opens a session, signals each new
 * connection on connectionEvents, and parses text frames into LiveUpdate values on liveUpdates.
 * The open session is shared under a mutex, so subscribe and unsubscribe commands go to whichever
 * session is current.
 */
package dev.solnetor.galletra.service

import com.russhwolf.settings.Settings
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.live.LiveUpdateParser
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.encodeURLQueryComponent
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveService(
    private val client: HttpClient,
    private val settings: Settings
) {
    private val liveUpdateParser = LiveUpdateParser()

    /**
     * With 64 extra slots, emit returns without waiting while slow collectors lag. Once the buffer
     * is full, emit suspends the frame-reading loop.
     */
    private val _liveUpdates = MutableSharedFlow<LiveUpdate>(extraBufferCapacity = 64)
    val liveUpdates: SharedFlow<LiveUpdate> = _liveUpdates.asSharedFlow()

    private val _connectionEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val connectionEvents: SharedFlow<Unit> = _connectionEvents.asSharedFlow()

    private val sessionMutex = Mutex()
    /**
     * Written by the stream loop and read by sendCommand, so every access goes through
     * sessionMutex.
     */
    private var currentSession: DefaultWebSocketSession? = null
    private var streamJob: Job? = null

    fun start(scope: CoroutineScope) {
        // A repeat call while the loop runs is ignored. After stop, streamJob is null, so a new
        // loop starts.
        if (streamJob?.isActive == true) return

        streamJob = scope.launch {
            while (isActive) {
                val token = settings.getStringOrNull("jwt_token")
                if (token.isNullOrBlank()) {
                    // No token stored yet; check again shortly.
                    delay(1000)
                    continue
                }

                try {
                    val session = client.webSocketSession(eventsUrl(token))
                    // The session is stored before the connection event is emitted, so listeners
                    // reacting to that event can already send commands.
                    sessionMutex.withLock { currentSession = session }
                    try {
                        _connectionEvents.emit(Unit)

                        // When the server closes the channel, this loop ends and the outer loop
                        // reconnects at once, without the error delay.
                        for (frame in session.incoming) {
                            if (frame !is Frame.Text) continue

                            val update = liveUpdateParser.parse(frame.data.decodeToString())
                            if (update != null) {
                                _liveUpdates.emit(update)
                            }
                        }
                    } finally {
                        sessionMutex.withLock {
                            // Cleared before close, so a concurrent sendCommand finds null rather
                            // than a closing session.
                            currentSession = null
                        }
                        session.close()
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation from stop ends the loop instead of being handled as
                    // a connection failure and retried.
                    throw e
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Back off before reconnecting.
                    delay(2000)
                }
            }
        }
    }

    fun stop() {
        streamJob?.cancel()
        streamJob = null
    }

    fun restart(scope: CoroutineScope) {
        stop()
        start(scope)
    }

    suspend fun subscribeLocation() {
        sendCommand("""{"type":"subscribeLocation"}""")
    }

    suspend fun unsubscribeLocation() {
        sendCommand("""{"type":"unsubscribeLocation"}""")
    }

    private suspend fun sendCommand(json: String) {
        sessionMutex.withLock {
            // With no open session, the command is dropped, not queued.
            currentSession?.send(Frame.Text(json))
        }
    }

    private fun eventsUrl(token: String): String {
        val baseUrl = Config.baseUrl.removeSuffix("/")
        val wsBaseUrl = when {
            baseUrl.startsWith("https://") -> "wss://${baseUrl.removePrefix("https://")}"
            baseUrl.startsWith("http://") -> "ws://${baseUrl.removePrefix("http://")}"
            else -> baseUrl
        }
        return "$wsBaseUrl/live/ws?token=${token.encodeURLQueryComponent()}"
    }
}
