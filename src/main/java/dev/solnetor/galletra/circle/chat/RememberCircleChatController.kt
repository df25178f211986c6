/*
 * Builds a CircleChatController for a composable and keeps the same instance across
 * recompositions.
 */
package dev.solnetor.galletra.circle.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import dev.solnetor.galletra.circle.Circle
import dev.solnetor.galletra.core.cache.OfflineCacheService
import dev.solnetor.galletra.core.crypto.MlsGroupManager
import dev.solnetor.galletra.events.EventService
import dev.solnetor.galletra.profile.User

@Composable
fun rememberCircleChatController(
    circle: Circle,
    currentUser: User?,
    messageService: MessageService,
    eventService: EventService,
    offlineCacheService: OfflineCacheService,
    mlsGroupManager: MlsGroupManager,
): CircleChatController {
    val scope = rememberCoroutineScope()
    // A new controller with fresh state is made only when the circle id, user id or a service
    // instance changes. Other changes to circle or currentUser reuse the old controller, which
    // sees them only through onInputsUpdated.
    return remember(circle.id, currentUser?.id, messageService, eventService, offlineCacheService, mlsGroupManager) {
        CircleChatController(
            circle = circle,
            currentUser = currentUser,
            messageService = messageService,
            eventService = eventService,
            offlineCacheService = offlineCacheService,
            mlsGroupManager = mlsGroupManager,
            scope = scope,
        )
    }
}
