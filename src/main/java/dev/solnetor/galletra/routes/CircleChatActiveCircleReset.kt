/*
 * Compose disposable-effect result that, when disposed, clears the unread service's active circle
 * by setting it to null.
 */
package dev.solnetor.galletra.routes

import androidx.compose.runtime.DisposableEffectResult

import dev.solnetor.galletra.service.CircleUnreadService

internal class CircleChatActiveCircleReset(
    private val circleUnreadService: CircleUnreadService,
) : DisposableEffectResult {
    override fun dispose() {
        circleUnreadService.setActiveCircle(null)
    }
}
