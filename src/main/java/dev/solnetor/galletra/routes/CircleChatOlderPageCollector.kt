/*
 * Turns a stream of boolean signals into older-page loads, where each true emission makes the
 * controller load older messages.
 */
package dev.solnetor.galletra.routes

import kotlinx.coroutines.flow.FlowCollector

internal class CircleChatOlderPageCollector(
    private val controller: CircleChatController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            return
        }

        controller.loadMessages(loadOlder = true)
    }
}
