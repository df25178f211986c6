package dev.solnetor.galletra.service

import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.live.MessageLiveUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Counts unread circle messages per circle id while logged in: a live message create from another
 * user counts unless its circle's chat is the active one. Counts live in memory only.
 */
class CircleUnreadService {
    private val _unreadCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val unreadCounts: StateFlow<Map<String, Int>> = _unreadCounts.asStateFlow()

    @Volatile
    private var currentUserId: String? = null

    @Volatile
    private var activeCircleId: String? = null
    private var job: Job? = null

    fun setCurrentUser(userId: String) {
        currentUserId = userId
    }

    /** A second start while running keeps the running collector. */
    @Suppress("UNUSED_PARAMETER")
    fun start(scope: CoroutineScope, liveUpdates: SharedFlow<LiveUpdate>, mlsGroupManager: MlsGroupManager) {
        if (job?.isActive == true) return
        job = scope.launch { liveUpdates.collect { onLiveUpdate(it) } }
    }

    /** Stops counting and forgets all counts (logout). */
    fun stop() {
        job?.cancel()
        job = null
        _unreadCounts.value = emptyMap()
    }

    /** The chat of [circleId] is open (null: none); its count is cleared. */
    fun setActiveCircle(circleId: String?) {
        activeCircleId = circleId
        if (circleId != null) _unreadCounts.update { it - circleId }
    }

    private fun onLiveUpdate(update: LiveUpdate) {
        if (update !is MessageLiveUpdate || update.action != "create" || update.conversationType != "circle") return
        val circleId = update.conversationId
        if (update.message.senderId == currentUserId || circleId == activeCircleId) return
        _unreadCounts.update { it + (circleId to (it[circleId] ?: 0) + 1) }
    }
}
