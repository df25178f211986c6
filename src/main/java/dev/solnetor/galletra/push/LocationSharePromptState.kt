package dev.solnetor.galletra.push

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Shared state for location share prompts.
 *
 * Uses replay=1 so that a prompt emitted before the UI collector starts
 * is buffered and delivered when the collector launches.
 */
object LocationSharePromptState {

    @Volatile
    var isMapScreenActive: Boolean = false

    private val _promptFlow = MutableSharedFlow<LocationSharePrompt>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val promptFlow: SharedFlow<LocationSharePrompt> = _promptFlow.asSharedFlow()

    fun emit(newUserId: String, newUsername: String, newUserAvatarUrl: String?, circleName: String) {
        // With replay=1 and DROP_OLDEST, tryEmit never fails; a newer prompt replaces the cached
        // one, even one a collector has not taken yet.
        _promptFlow.tryEmit(LocationSharePrompt(newUserId, newUsername, newUserAvatarUrl, circleName))
    }

    /** Clears the replay cache. */
    fun clear() {
        // Call after a prompt is handled so a later collector does not replay it.
        _promptFlow.resetReplayCache()
    }
}
