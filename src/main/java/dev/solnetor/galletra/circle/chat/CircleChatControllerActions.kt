/*
 * Extension actions on CircleChatController for editing, deleting and sending circle chat
 * messages. Each one launches a coroutine on the controller's scope and writes its outcome back
 * into shared controller state: messages, errorMessage, the busy flag and the editing and
 * context-menu state. The messages list is always replaced with a new list, and every successful
 * change is passed to cacheMessagesSnapshot. Sending first makes sure the encrypted group is set
 * up, then shows an optimistic pending message and calls the service. If the failure matches a
 * stale-state error, it resyncs and resends once.
 */
package dev.solnetor.galletra.circle.chat

import kotlin.time.Clock
import kotlinx.coroutines.launch

// Joins the messages of the whole cause chain, lowercased, for substring matching.
private fun Throwable.messageChainLowercase(): String =
    generateSequence(this) { it.cause }
        .mapNotNull(Throwable::message)
        .joinToString(" | ")
        .lowercase()

/**
 * An edit needs editingMessageId to be set, and blank text is ignored. If the text is unchanged
 * after trimming, editing ends with the draft restored and no service call is made. For example,
 * an original of "hi " and text of " hi" both trim to "hi".
 */
fun CircleChatController.updateEditedMessage() {
    val messageId = editingMessageId ?: return
    val trimmed = messageText.trim()
    if (trimmed.isEmpty()) return
    if (trimmed == editingOriginalContent.trim()) {
        stopEditing(restoreDraft = true)
        return
    }

    isUpdatingMessage = true
    scope.launch {
        val result = messageService.updateCircleMessage(
            circleId = currentCircle.id,
            messageId = messageId,
            content = trimmed
        )

        // On success the updated message is merged into the list through upsertPreservingReadable,
        // and the result is cached. Editing then ends without restoring the draft.
        result.onSuccess { updated ->
            messages = upsertPreservingReadable(messages, updated)
            cacheMessagesSnapshot(messages)
            errorMessage = null
            stopEditing(restoreDraft = false)
        }.onFailure {
            errorMessage = it.message ?: "Could not update message."
        }
        isUpdatingMessage = false
    }
}

fun CircleChatController.deleteMessage(message: ChatMessage) {
    // Deletion is refused without permission or while isUpdatingMessage is set, so a second delete
    // tapped during one in flight is dropped.
    if (!canDeleteMessage(message) || isUpdatingMessage) return
    isUpdatingMessage = true
    scope.launch {
        val result = messageService.deleteCircleMessage(messageId = message.id)

        result.onSuccess {
            // The deleted message is swapped in place for its toDeletedGhost form rather than
            // removed, so it keeps its position.
            messages = messages.map { candidate ->
                if (candidate.id == message.id) toDeletedGhost(candidate) else candidate
            }
            cacheMessagesSnapshot(messages)
            errorMessage = null
            // The context menu and edit mode are closed only when they point at the message just
            // deleted.
            if (contextMenuMessage?.id == message.id) {
                clearContextMenu()
            }
            if (editingMessageId == message.id) {
                stopEditing(restoreDraft = true)
            }
        }.onFailure {
            errorMessage = it.message ?: "Could not delete message."
        }
        isUpdatingMessage = false
    }
}

fun CircleChatController.sendMessage(retryMessage: ChatMessage? = null) {
    // A retry resends the failed message's stored content as it is, while new text is trimmed.
    // Empty text sends nothing.
    val text = retryMessage?.content ?: messageText.trim()
    if (text.isEmpty()) return
    scope.launch {
        val actor = currentUser
        if (actor == null) {
            errorMessage = "No logged-in user available for encrypted chat."
            return@launch
        }

        // Setup runs only when the circle has a member other than the actor. For example,
        // memberIds [A] with actor A gives false, so setup is skipped.
        val hasOtherMembers = currentCircle.memberIds.any { it != actor.id }
        if (!isConversationBootstrapped && hasOtherMembers) {
            val bootstrapResult = runCatching {
                mlsGroupManager.ensureGroupMembers(
                    scope = "circle",
                    referenceId = currentCircle.id,
                    memberIds = currentCircle.memberIds,
                    currentUserId = actor.id
                )
            }
            if (bootstrapResult.isFailure) {
                val reason = bootstrapResult.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "unknown error"
                errorMessage = "Encrypted session is still initializing ($reason). Please try again."
                return@launch
            }
            // After ensureGroupMembers succeeds, the state is read again. If it still isn't
            // bootstrapped, the send stops before any pending message is added.
            refreshBootstrapState()
            if (!isConversationBootstrapped) {
                errorMessage = "Encrypted session is still initializing. Please wait a moment and try again."
                return@launch
            }
        }

        val pendingId = retryMessage?.id ?: "pending_${++pendingIdCounter}"
        val pendingMessage = ChatMessage(
            id = pendingId,
            senderId = actor.id,
            senderUsername = actor.username,
            senderAvatarUrl = actor.avatarUrl,
            content = text,
            createdAt = Clock.System.now().toString(),
            sendStatus = SendStatus.SENDING
        )
        if (retryMessage != null) {
            messages = messages.map { if (it.id == retryMessage.id) pendingMessage else it }
        } else {
            // The draft is cleared only for new sends, not for retries.
            messages = messages + pendingMessage
            messageText = ""
        }
        shouldScrollToBottom = true

        messageService.sendCircleMessage(currentCircle.id, text).onSuccess { sent ->
            messages = messages.filter { it.id != pendingId && it.id != sent.id } + sent
            cacheMessagesSnapshot(messages)
            errorMessage = null
            // Members are ensured again after a successful send. A failure here only sets a
            // warning, and the message stays sent.
            val ensureResult = runCatching {
                mlsGroupManager.ensureGroupMembers(
                    scope = "circle",
                    referenceId = currentCircle.id,
                    memberIds = currentCircle.memberIds,
                    currentUserId = actor.id
                )
            }
            if (ensureResult.isFailure) {
                val reason = ensureResult.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "unknown error"
                errorMessage = "Message sent, but encrypted group setup for members failed ($reason). Some members may not decrypt this chat yet."
            }
            refreshBootstrapState()
        }.onFailure { error ->
            val detail = error.messageChainLowercase()
            // These errors point at stale local MLS state: resync and retry the send once.
            val shouldResync =
                detail.contains("snapshot missing/invalid for established conversation") ||
                    detail.contains("mls encryption unavailable") ||
                    detail.contains("snapshot session is unknown or expired") ||
                    detail.contains("group state not found in provider storage") ||
                    detail.contains("snapshot decryption failed")

            // Other errors mark the pending message FAILED, which lets it be passed back later as
            // retryMessage.
            if (!shouldResync) {
                messages = messages.map { if (it.id == pendingId) it.copy(sendStatus = SendStatus.FAILED) else it }
                errorMessage = error.message ?: "Could not send encrypted message."
                return@onFailure
            }

            runCatching {
                mlsGroupManager.syncArtifacts(
                    scope = "circle",
                    referenceId = currentCircle.id,
                    forceGroupStateCheck = true
                )
                mlsGroupManager.ensureGroupMembers(
                    scope = "circle",
                    referenceId = currentCircle.id,
                    memberIds = currentCircle.memberIds,
                    currentUserId = actor.id
                )
                messageService.sendCircleMessage(currentCircle.id, text).getOrThrow()
            }.onSuccess { healedSent ->
                messages = messages.filter { it.id != pendingId && it.id != healedSent.id } + healedSent
                cacheMessagesSnapshot(messages)
                errorMessage = null
                refreshBootstrapState()
            }.onFailure { retryError ->
                messages = messages.map { if (it.id == pendingId) it.copy(sendStatus = SendStatus.FAILED) else it }
                errorMessage = retryError.message ?: "Could not send encrypted message."
            }
        }
    }
}
