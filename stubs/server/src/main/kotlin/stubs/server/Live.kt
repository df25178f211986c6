// Stand-in for the app's backend: live websocket connections and fan-out of update frames.
package stubs.server

import kotlinx.coroutines.channels.Channel

/** One open `/live/ws` socket. Frames queue here (unbounded, in order) and a writer sends them. */
internal class LiveConnection(val userId: String) {
    val outbox = Channel<String>(Channel.UNLIMITED)

    @Volatile
    var locationSubscribed = false
}

/** Sockets per user; a user may have several (devices, reconnects). */
internal class LiveHub {
    private val byUser = HashMap<String, MutableSet<LiveConnection>>()

    @Synchronized
    fun add(connection: LiveConnection) {
        byUser.getOrPut(connection.userId) { LinkedHashSet() }.add(connection)
    }

    @Synchronized
    fun remove(connection: LiveConnection) {
        val set = byUser[connection.userId] ?: return
        set.remove(connection)
        if (set.isEmpty()) byUser.remove(connection.userId)
        connection.outbox.close()
    }

    /** Queues [frame] on every socket of [userIds]; with [locationOnly], only on sockets that subscribed to locations. */
    @Synchronized
    fun send(userIds: Collection<String>, frame: String, locationOnly: Boolean = false) {
        for (userId in userIds.toSet()) {
            for (connection in byUser[userId].orEmpty()) {
                if (!locationOnly || connection.locationSubscribed) connection.outbox.trySend(frame)
            }
        }
    }

    /** Closes every socket (their handlers end when the outbox closes). */
    @Synchronized
    fun closeAll() {
        byUser.values.flatten().forEach { it.outbox.close() }
        byUser.clear()
    }
}
