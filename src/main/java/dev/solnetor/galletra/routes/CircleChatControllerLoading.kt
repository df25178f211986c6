/*
 * Loads a circle's message history, recovers messages that arrived as encrypted placeholders,
 * prepares MLS encryption for the circle, loads upcoming events and applies live updates, all as
 * extensions sharing the controller's state. Setup syncs MLS artifacts, marks the chat ready and
 * starts a message load. A fetched page is reconciled with known readable messages and deleted
 * ghosts before it replaces or extends `messages`, and any remaining placeholders start a retrying
 * recovery. Live message, artifact and circle updates for the open circle feed into the same
 * message list, loading routine and snapshot cache.
 */
package dev.solnetor.galletra.routes

import dev.solnetor.galletra.crypto.MlsArtifactApplyResult
import dev.solnetor.galletra.live.CircleLiveUpdate
import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.live.MessageLiveUpdate
import dev.solnetor.galletra.live.MlsArtifactLiveUpdate
import dev.solnetor.galletra.model.isEncryptedPlaceholder
import dev.solnetor.galletra.model.preferReadableVersion
import dev.solnetor.galletra.model.reconcileWith
import dev.solnetor.galletra.model.toDeletedGhost
import dev.solnetor.galletra.model.upsertPreservingReadable
import dev.solnetor.galletra.service.DEFAULT_MESSAGES_PAGE_SIZE
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Syncs MLS artifacts and refetches the page at the same `before` cursor, so newly applied keys
 * can decrypt it. It stops at the first attempt whose result has no placeholders.
 */
internal suspend fun CircleChatController.recoverEncryptedMessages(
    before: String? = null,
    loadOlder: Boolean = false,
) {
    // Calls made while a recovery is running return at once. The flag is cleared in `finally`, so
    // a thrown exception cannot leave it set.
    if (isRecoveringEncryptedMessages) {
        return
    }

    isRecoveringEncryptedMessages = true
    try {
        // Holds the latest exception. If every attempt fetched but placeholders remained, it stays
        // null and the existing error is kept.
        var lastFailure: Throwable? = null
        // Up to three attempts, waiting a little longer after each one that fails or leaves placeholders.
        repeat(3) { attempt ->
            runCatching {
                mlsGroupManager.syncArtifacts(
                    conversationType = "circle",
                    conversationId = currentCircle.id,
                )
                messageService.getCircleMessages(
                    circleId = currentCircle.id,
                    before = before,
                    limit = DEFAULT_MESSAGES_PAGE_SIZE,
                ).getOrThrow()
            }.onSuccess { recoveredPage ->
                val recoveredMessages = recoveredPage.messages
                // For older pages the recovered messages come before the current list, so
                // `distinctBy` keeps the refetched copy of any message with a duplicate id.
                val sourceMessages = if (loadOlder) {
                    sanitizeVisibleMessages(recoveredMessages + messages).distinctBy { it.id }
                } else {
                    sanitizeVisibleMessages(recoveredMessages)
                }
                messages = mergeWithDeletedGhosts(sourceMessages.reconcileWith(knownReadableMessages))
                // A full page of 40 (counted before hidden messages were dropped) is taken to mean
                // older messages may still exist.
                hasMoreMessages = recoveredPage.rawPageSize >= DEFAULT_MESSAGES_PAGE_SIZE
                // Only a fresh page asks for a scroll, and only when there is something to show.
                if (!loadOlder) {
                    shouldScrollToBottom = messages.isNotEmpty()
                }
                cacheMessagesSnapshot(messages)
                refreshBootstrapState()

                if (!hasEncryptedPlaceholders(messages)) {
                    errorMessage = null
                    // `repeat` is inline, so this returns from the whole function and skips the
                    // remaining attempts and the error assignment below, while `finally` still
                    // runs.
                    return
                }
            }.onFailure { failure ->
                lastFailure = failure
            }

            // The waits are 350 ms after the first attempt and 700 ms after the second. There is
            // no wait after the third.
            if (attempt < 2) {
                delay((attempt + 1) * 350L)
            }
        }

        errorMessage = lastFailure?.message ?: errorMessage
    } finally {
        isRecoveringEncryptedMessages = false
    }
}

/**
 * Starts a coroutine that fetches either the newest page or the page before the first message
 * shown.
 */
internal fun CircleChatController.loadMessages(loadOlder: Boolean = false) {
    // An older load needs an existing message to use as its cursor, no load of either kind in
    // progress, and a sign that more pages exist.
    if (loadOlder && (isLoading || isLoadingOlder || !hasMoreMessages || messages.isEmpty())) {
        return
    }
    // A fresh load is blocked only by another fresh load, not by an older load in progress.
    if (!loadOlder && isLoading) {
        return
    }

    val before = if (loadOlder) {
        messages.firstOrNull()?.createdAt
    } else {
        null
    }

    scope.launch {
        if (loadOlder) {
            isLoadingOlder = true
        } else {
            isLoading = true
            // A fresh load assumes more history exists until the page size says otherwise.
            hasMoreMessages = true
            // A sync failure is ignored here, and the page is still fetched with whatever keys are
            // already present.
            runCatching {
                mlsGroupManager.syncArtifacts(
                    conversationType = "circle",
                    conversationId = currentCircle.id,
                )
            }
            // The sync may have applied a Welcome, e.g. one whose live frame is then skipped as
            // already handled.
            refreshBootstrapState()
        }

        messageService.getCircleMessages(
            circleId = currentCircle.id,
            before = before,
            limit = DEFAULT_MESSAGES_PAGE_SIZE,
        )
            .onSuccess { page ->
                // Cleared before any recovery below, so an error that recovery sets stays shown.
                errorMessage = null
                val loadedMessages = page.messages
                if (loadOlder) {
                    val reconciledMessages = sanitizeVisibleMessages(loadedMessages + messages).distinctBy { it.id }
                        .reconcileWith(knownReadableMessages)
                    val mergedMessages = mergeWithDeletedGhosts(reconciledMessages)
                    // For example, 30 messages shown and 70 after merging gives 40 added. A full
                    // page that adds nothing stops further paging.
                    val addedCount = mergedMessages.size - messages.size
                    messages = mergedMessages
                    hasMoreMessages = page.rawPageSize >= DEFAULT_MESSAGES_PAGE_SIZE && addedCount > 0
                    if (hasEncryptedPlaceholders(mergedMessages)) {
                        // Recovery suspends this coroutine, so `isLoadingOlder` stays true until
                        // it finishes.
                        recoverEncryptedMessages(before = before, loadOlder = true)
                    }
                } else {
                    val reconciledMessages = sanitizeVisibleMessages(loadedMessages).reconcileWith(knownReadableMessages)
                    val mergedMessages = mergeWithDeletedGhosts(reconciledMessages)
                    messages = mergedMessages
                    hasMoreMessages = page.rawPageSize >= DEFAULT_MESSAGES_PAGE_SIZE
                    shouldScrollToBottom = mergedMessages.isNotEmpty()
                    if (hasEncryptedPlaceholders(mergedMessages)) {
                        recoverEncryptedMessages()
                    }
                }
                // Written after any recovery, so the cache holds the final list.
                cacheMessagesSnapshot(messages)
            }
            .onFailure {
                // On failure `messages` is left untouched, and only the error text changes.
                errorMessage = it.message ?: if (loadOlder) {
                    "Could not load older messages."
                } else {
                    "Could not load messages."
                }
            }
        // The flag matching the kind of load is reset after both success and failure.
        if (loadOlder) {
            isLoadingOlder = false
        } else {
            isLoading = false
        }
    }
}

/**
 * Runs its steps in order: artifact sync, bootstrap refresh, `mlsReady`, then a launched message
 * load that is not awaited, then member preparation. Sync and member failures set an error but do
 * not stop the later steps.
 */
internal suspend fun CircleChatController.initializeSecureConversationAndLoad() {
    runCatching {
        mlsGroupManager.syncArtifacts(
            conversationType = "circle",
            conversationId = currentCircle.id,
        )
    }.onFailure {
        errorMessage =
            "Encrypted chat setup failed while syncing secure updates. Messages may not decrypt until retry."
    }
    refreshBootstrapState()
    mlsReady = true
    loadMessages()
    // Without a current user, member preparation and the second bootstrap refresh are skipped.
    val currentUserId = currentUser?.id ?: return
    runCatching {
        mlsGroupManager.ensureGroupMembers(
            conversationType = "circle",
            conversationId = currentCircle.id,
            memberIds = currentCircle.memberIds,
            currentUserId = currentUserId,
        )
    }.onFailure { error ->
        errorMessage =
            "Encrypted chat setup failed while preparing group members (${error.message.orEmpty().ifBlank { "unknown error" }}). " +
                "New messages may not decrypt for everyone yet."
    }
    // Bootstrap state is read again after member preparation.
    refreshBootstrapState()
}

/**
 * Shows cached events first, then replaces them with fetched ones. `now` is taken once, before
 * either step.
 */
internal suspend fun CircleChatController.loadUpcomingEvents() {
    val now = Clock.System.now().toEpochMilliseconds()
    // An empty cache leaves `upcomingEvents` unchanged. Events whose date cannot be parsed are
    // kept and sorted last. For example, events at now minus one hour, plus two days, plus one day
    // and an unparsable date give [plus one day, plus two days, unparsable].
    offlineCacheService.getCachedEvents(currentCircle.id).takeIf { it.isNotEmpty() }?.let { cached ->
        upcomingEvents = cached
            .filter { event -> parseEventMillis(event.date)?.let { it >= now } ?: true }
            .sortedBy { parseEventMillis(it.date) ?: Long.MAX_VALUE }
            .take(3)
    }

    try {
        val events = eventService.listEvents(currentCircle.id)
        // The full fetched list is cached before filtering, so later cached reads apply the same
        // filter.
        offlineCacheService.cacheEvents(currentCircle.id, events)
        upcomingEvents = events
            .filter { event -> parseEventMillis(event.date)?.let { it >= now } ?: true }
            .sortedBy { parseEventMillis(it.date) ?: Long.MAX_VALUE }
            .take(3)
    } catch (_: Exception) {
        // Keep showing the cached events.
    }
}

/**
 * Ignores updates for other conversations or circles, and ignores update types it does not handle.
 */
internal suspend fun CircleChatController.handleLiveUpdate(update: LiveUpdate) {
    when (update) {
        is MessageLiveUpdate -> {
            if (update.conversationType == "circle" && update.conversationId == currentCircle.id) {
                when (update.action) {
                    "delete" -> {
                        // Only an entry already in the list is replaced. A delete for an unknown
                        // id leaves the list equal, so nothing below runs.
                        val mergedMessages = messages.map { existing ->
                            if (existing.id == update.message.id) {
                                // The ghost is merged with the existing entry: the deletion wins,
                                // while an avatar already known is kept.
                                update.message.toDeletedGhost().preferReadableVersion(existing)
                            } else {
                                existing
                            }
                        }
                        // The context menu and edit mode are closed only when they refer to the
                        // message that was just deleted.
                        if (mergedMessages != messages) {
                            messages = mergedMessages
                            cacheMessagesSnapshot(mergedMessages)
                            errorMessage = null
                            if (contextMenuMessage?.id == update.message.id) {
                                clearContextMenu()
                            }
                            if (editingMessageId == update.message.id) {
                                stopEditing(clearComposer = true)
                            }
                        }
                    }

                    else -> {
                        // Every action other than delete is upserted, and only "create" asks for a
                        // scroll.
                        val merged = messages.upsertPreservingReadable(update.message)
                        if (merged != messages) {
                            messages = merged
                            cacheMessagesSnapshot(merged)
                            if (update.action == "create") {
                                shouldScrollToBottom = true
                            }
                            errorMessage = null
                        }
                        // Recovery starts for a placeholder even when the upsert changed nothing.
                        if (update.message.isEncryptedPlaceholder()) {
                            recoverEncryptedMessages()
                        }
                    }
                }
            }
        }

        is MlsArtifactLiveUpdate -> {
            if (update.artifact.conversationType == "circle" && update.artifact.conversationId == currentCircle.id) {
                val applyResult = mlsGroupManager.processLiveArtifact(
                    conversationType = update.artifact.conversationType,
                    conversationId = update.artifact.conversationId,
                    artifactType = update.artifact.artifactType,
                    artifact = update.artifact.artifact,
                    sequence = update.artifact.sequence,
                    createdAt = update.artifact.createdAt,
                )
                // Bootstrap state is refreshed only for an applied artifact, but the newest page
                // is reloaded whatever the result, unless a fresh load is already running.
                if (applyResult == MlsArtifactApplyResult.APPLIED) {
                    refreshBootstrapState()
                }
                loadMessages()
            }
        }

        is CircleLiveUpdate -> {
            if (update.circle.id == currentCircle.id) {
                onCircleParamUpdated(update.circle)
            }
        }

        else -> {}
    }
}
