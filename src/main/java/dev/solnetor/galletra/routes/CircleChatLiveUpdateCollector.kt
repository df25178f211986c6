package dev.solnetor.galletra.routes

import dev.solnetor.galletra.live.LiveUpdate
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts to live updates for this one circle: messages are merged into the chat and cached, a
 * placeholder starts recovery, and an MLS artifact is applied before the page reloads (the rules
 * live in [handleLiveUpdate]).
 */
internal class CircleChatLiveUpdateCollector(
    private val controller: CircleChatController,
) : FlowCollector<LiveUpdate> {
    override suspend fun emit(value: LiveUpdate) {
        controller.handleLiveUpdate(value)
    }
}
