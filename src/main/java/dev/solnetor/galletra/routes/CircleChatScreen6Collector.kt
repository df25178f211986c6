package dev.solnetor.galletra.routes

import androidx.compose.runtime.MutableState

import dev.solnetor.galletra.crypto.MlsArtifactApplyResult
import dev.solnetor.galletra.crypto.MlsCryptoBridge
import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.live.MessageLiveUpdate
import dev.solnetor.galletra.live.MlsArtifactLiveUpdate
import dev.solnetor.galletra.model.ChatMessage
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.isEncryptedPlaceholder
import dev.solnetor.galletra.model.upsertPreservingReadable
import dev.solnetor.galletra.service.MessageService
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.OfflineCacheService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts to live updates for this one circle, merging new messages into screen state and reloading
 * after applied group artifacts.
 */
private class CircleChatScreen6Collector(
    private val circle: Circle,
    private val offlineCacheService: OfflineCacheService,
    private val mlsGroupManager: MlsGroupManager,
    private val conversationKey: String,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val shouldScrollToBottomState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val isRecoveringEncryptedMessagesState: MutableState<Boolean>,
    private val messageService: MessageService,
    private val hasMoreMessagesState: MutableState<Boolean>,
    private val isConversationBootstrappedState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isLoadingState: MutableState<Boolean>,
    private val isLoadingOlderState: MutableState<Boolean>,
) : FlowCollector<LiveUpdate> {
    override suspend fun emit(update: LiveUpdate) {
        when (update) {
            is MessageLiveUpdate -> {
                // Updates for other conversations or other circles share the stream and are
                // ignored here.
                if (update.conversationType != "circle" || update.conversationId != circle.id) {
                    return
                }

                // Merges the incoming message without losing a readable copy already held for the
                // same message.
                val updated = upsertPreservingReadable(messagesState.value, update.message)
                // Only a real change touches the cache and scrolls; a duplicate or no-op update
                // leaves the list and error untouched.
                if (updated != messagesState.value) {
                    messagesState.value = updated
                    offlineCacheService.cacheMessages(circle.id, updated)
                    shouldScrollToBottomState.value = true
                    errorMessageState.value = null
                }

                // A placeholder means the message could not be decrypted yet, so a recovery pass
                // is started even when the list did not change.
                if (isEncryptedPlaceholder(update.message)) {
                    recoverEncryptedMessages(
                        isRecoveringEncryptedMessagesState = isRecoveringEncryptedMessagesState,
                        offlineCacheService = offlineCacheService,
                        circle = circle,
                        conversationKey = conversationKey,
                        mlsGroupManager = mlsGroupManager,
                        messageService = messageService,
                        messagesState = messagesState,
                        hasMoreMessagesState = hasMoreMessagesState,
                        shouldScrollToBottomState = shouldScrollToBottomState,
                        isConversationBootstrappedState = isConversationBootstrappedState,
                        errorMessageState = errorMessageState,
                    )
                }
            }

            is MlsArtifactLiveUpdate -> {
                // Artifacts for other conversations are dropped before reaching the group manager.
                if (update.artifact.conversationType != "circle" || update.artifact.conversationId != circle.id) {
                    return
                }

                val appliedArtifact = mlsGroupManager.processLiveArtifact(
                    conversationType = update.artifact.conversationType,
                    conversationId = update.artifact.conversationId,
                    artifactType = update.artifact.artifactType,
                    artifact = update.artifact.artifact,
                    sequence = update.artifact.sequence,
                    createdAt = update.artifact.createdAt,
                )
                // Bootstrap status is re-read only after an artifact was actually applied; other
                // results keep the current flag.
                if (appliedArtifact == MlsArtifactApplyResult.APPLIED) {
                    isConversationBootstrappedState.value = MlsCryptoBridge.isConversationBootstrapped(conversationKey)
                }
                // Messages are reloaded whatever the apply result, so placeholders can be
                // decrypted once group state advances.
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
                )
            }
        }
    }
}
