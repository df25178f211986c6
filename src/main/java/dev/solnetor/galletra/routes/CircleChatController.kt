package dev.solnetor.galletra.routes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.User
import dev.solnetor.galletra.service.EventService
import dev.solnetor.galletra.service.MessageService
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.OfflineCacheService
import kotlinx.coroutines.CoroutineScope

/** UI state holder pairing the chat view-model and its coroutine scope. */
class CircleChatController internal constructor(
    circle: Circle,
    currentUser: User?,
    messageService: MessageService,
    eventService: EventService,
    offlineCacheService: OfflineCacheService,
    mlsGroupManager: MlsGroupManager,
    scope: CoroutineScope
) {
    /**
     * Built once per controller, so state survives recomposition until a remember key changes.
     */
    val viewModel = CircleChatViewModel(
        circle = circle,
        currentUser = currentUser,
        messageService = messageService,
        eventService = eventService,
        offlineCache = offlineCacheService,
        mlsGroupManager = mlsGroupManager,
        scope = scope
    )

    val state = viewModel.state

    fun onIntent(intent: CircleChatIntent) = viewModel.onIntent(intent)

    fun dismissError() = viewModel.dismissError()
}

@Composable
fun rememberCircleChatController(
    circle: Circle,
    currentUser: User?,
    messageService: MessageService,
    eventService: EventService,
    offlineCacheService: OfflineCacheService,
    mlsGroupManager: MlsGroupManager
): CircleChatController {
    val scope = rememberCoroutineScope()
    // Keyed on ids, not whole objects: a changed Circle or User with the same id keeps the
    // existing view-model and its state. The scope belongs to this composition, so the
    // view-model's work is cancelled when the composable leaves it.
    return remember(circle.id, currentUser?.id, messageService, eventService, offlineCacheService, mlsGroupManager) {
        CircleChatController(circle, currentUser, messageService, eventService, offlineCacheService, mlsGroupManager, scope)
    }
}
