package dev.solnetor.galletra.routes

import androidx.compose.runtime.MutableState

import dev.solnetor.galletra.model.ChatMessage
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.service.MessageService
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.OfflineCacheService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Loads the next older page whenever the list reports it has reached its oldest end.
 */
private class CircleChatScreen7Collector(
    private val scope: CoroutineScope,
    private val isLoadingState: MutableState<Boolean>,
    private val isLoadingOlderState: MutableState<Boolean>,
    private val hasMoreMessagesState: MutableState<Boolean>,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val messageService: MessageService,
    private val circle: Circle,
    private val mlsGroupManager: MlsGroupManager,
    private val offlineCacheService: OfflineCacheService,
    private val conversationKey: String,
    private val isRecoveringEncryptedMessagesState: MutableState<Boolean>,
    private val shouldScrollToBottomState: MutableState<Boolean>,
    private val isConversationBootstrappedState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
) : FlowCollector<Boolean> {
    /**
     * Receives true when the oldest loaded message is reached; false means no paging is needed.
     */
    override suspend fun emit(isAtOldEnd: Boolean) {
        // Ignoring false prevents a reload every time the user scrolls away from the old end.
        if (!isAtOldEnd) {
            return
        }

        // loadOlder requests the page before the current oldest message instead of refreshing the
        // newest page.
        loadMessages(
            scope = scope,
            isLoadingState = isLoadingState,
            isLoadingOlderState = isLoadingOlderState,
            hasMoreMessagesState = hasMoreMessagesState,
            messagesState = messagesState,
            messageService = messageService,
            circle = circle,
            mlsGroupManager = mlsGroupManager,
            offlineCacheService = offlineCacheService,
            conversationKey = conversationKey,
            isRecoveringEncryptedMessagesState = isRecoveringEncryptedMessagesState,
            shouldScrollToBottomState = shouldScrollToBottomState,
            isConversationBootstrappedState = isConversationBootstrappedState,
            errorMessageState = errorMessageState,
            loadOlder = true,
        )
    }
}
