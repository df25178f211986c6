/*
 * Builds the chat screen for one circle by turning the passed services into a chat controller and
 * handing it to separate effect and content composables. The remembered list state and the
 * controller are shared by both, so side effects and the drawn list work on the same scroll
 * position and chat state. When the circle or user changes, the new values reach the controller
 * through onInputsUpdated.
 */
package dev.solnetor.galletra.circle.chat

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import dev.solnetor.galletra.circle.Circle
import dev.solnetor.galletra.circle.CircleUnreadService
import dev.solnetor.galletra.core.cache.OfflineCacheService
import dev.solnetor.galletra.core.crypto.MlsGroupManager
import dev.solnetor.galletra.core.live.LiveUpdate
import dev.solnetor.galletra.events.EventService
import dev.solnetor.galletra.profile.User
import kotlinx.coroutines.flow.Flow

@Composable
fun CircleChatScreen(
    circle: Circle,
    currentUser: User?,
    messageService: MessageService,
    eventService: EventService,
    circleUnreadService: CircleUnreadService,
    offlineCacheService: OfflineCacheService,
    mlsGroupManager: MlsGroupManager,
    liveUpdates: Flow<LiveUpdate>,
    connectionEvents: Flow<Unit>,
    onBack: () -> Unit,
    onShowJoinCodes: () -> Unit,
    onOpenEvents: () -> Unit,
    onOpenCircleInfo: () -> Unit = {}
) {
    // Remembered across recompositions, so scroll position survives redraws and both effects and
    // content scroll the same list.
    val listState = rememberLazyListState()
    val controller = rememberCircleChatController(
        circle = circle,
        currentUser = currentUser,
        messageService = messageService,
        eventService = eventService,
        offlineCacheService = offlineCacheService,
        mlsGroupManager = mlsGroupManager
    )

    // Runs on first composition and restarts whenever circle or currentUser compares unequal to
    // its previous value.
    LaunchedEffect(circle, currentUser) {
        controller.onInputsUpdated(circle, currentUser)
    }

    // Only the effects get the live-update and connection flows and the unread service, while the
    // content gets only the navigation callbacks.
    CircleChatEffects(
        controller = controller,
        circleId = circle.id,
        listState = listState,
        liveUpdates = liveUpdates,
        connectionEvents = connectionEvents,
        circleUnreadService = circleUnreadService
    )

    CircleChatContent(
        controller = controller,
        listState = listState,
        onBack = onBack,
        onShowJoinCodes = onShowJoinCodes,
        onOpenEvents = onOpenEvents,
        onOpenCircleInfo = onOpenCircleInfo
    )
}
