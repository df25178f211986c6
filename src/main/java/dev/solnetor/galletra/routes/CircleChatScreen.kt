package dev.solnetor.galletra.routes

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.User
import dev.solnetor.galletra.service.CircleUnreadService
import dev.solnetor.galletra.service.EventService
import dev.solnetor.galletra.service.MessageService
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.OfflineCacheService
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * End-to-end encrypted chat of one circle. State and actions sit in the controller; effects and
 * content only receive it.
 */
@Composable
fun CircleChatScreen(
    circle: Circle,
    currentUser: User?,
    messageService: MessageService,
    eventService: EventService,
    circleUnreadService: CircleUnreadService,
    offlineCacheService: OfflineCacheService,
    mlsGroupManager: MlsGroupManager,
    liveUpdates: SharedFlow<LiveUpdate>,
    onBack: () -> Unit,
    onOpenJoinCodes: () -> Unit,
    onOpenEvents: () -> Unit,
) {
    // One list state is shared by the effects and the content, so scrolling done by effects moves
    // the list the user sees.
    val listState = rememberLazyListState()
    val controller = rememberCircleChatController(
        circle = circle,
        currentUser = currentUser,
        messageService = messageService,
        eventService = eventService,
        offlineCacheService = offlineCacheService,
        mlsGroupManager = mlsGroupManager,
    )

    // A changed circle or user with the same id keeps the controller and hands it the new values.
    LaunchedEffect(circle, currentUser) {
        controller.onInputsUpdated(circle, currentUser)
    }

    CircleChatEffects(
        controller = controller,
        circleId = circle.id,
        listState = listState,
        liveUpdates = liveUpdates,
        circleUnreadService = circleUnreadService,
    )

    CircleChatContent(
        controller = controller,
        listState = listState,
        onBack = onBack,
        onOpenJoinCodes = onOpenJoinCodes,
        onOpenEvents = onOpenEvents,
    )
}

@Composable
internal fun CircleChatEffects(
    controller: CircleChatController,
    circleId: String,
    listState: LazyListState,
    liveUpdates: SharedFlow<LiveUpdate>,
    circleUnreadService: CircleUnreadService,
) {
    // The circle counts as read while its chat is shown.
    DisposableEffect(circleId) {
        circleUnreadService.setActiveCircle(circleId)
        CircleChatActiveCircleReset(circleUnreadService)
    }

    LaunchedEffect(controller) {
        // The cached page shows at once; the secure setup then syncs, loads and prepares members.
        controller.loadCachedMessagesIfNeeded()
        launch { controller.loadUpcomingEvents() }
        controller.initializeSecureConversationAndLoad()
    }

    LaunchedEffect(controller, liveUpdates) {
        liveUpdates.collect(CircleChatLiveUpdateCollector(controller))
    }

    // New pages, sends and live messages ask for the newest message to come into view.
    LaunchedEffect(controller.shouldScrollToBottom, controller.messages.size) {
        if (controller.shouldScrollToBottom && controller.messages.isNotEmpty()) {
            listState.scrollToItem(controller.messages.lastIndex)
            controller.shouldScrollToBottom = false
        }
    }

    // The list reaching its oldest end loads the page before it.
    LaunchedEffect(controller, listState) {
        snapshotFlow {
            controller.messages.isNotEmpty() &&
                !controller.shouldScrollToBottom &&
                listState.layoutInfo.totalItemsCount > 0 &&
                listState.firstVisibleItemIndex == 0
        }
            .distinctUntilChanged()
            .collect(CircleChatOlderPageCollector(controller))
    }
}
