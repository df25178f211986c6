/*
 * Loads, pages and repairs the message list of a circle chat controller, and feeds live updates
 * into the same state. loadMessages fetches a page on the controller scope, merges it with known
 * readable copies and deleted ghosts, caches the snapshot and, if encrypted placeholders remain,
 * calls recoverEncryptedMessages. Recovery syncs MLS artifacts with force = true and refetches the
 * same page, up to three times. initializeSecureConversationAndLoad syncs artifacts before the
 * first load and prepares group members after it. handleLiveUpdate routes message, artifact and
 * circle updates, and may trigger recovery or a reload.
 */
package dev.solnetor.galletra.circle.chat

import dev.solnetor.galletra.core.crypto.MlsArtifactApplyResult
import dev.solnetor.galletra.core.live.CircleLiveUpdate
import dev.solnetor.galletra.core.live.LiveUpdate
import dev.solnetor.galletra.core.live.MessageLiveUpdate
import dev.solnetor.galletra.core.live.MlsArtifactLiveUpdate
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CircleChatController.recoverEncryptedMessages(
    before: String? = null,
    loadOlder: Boolean = false
) {
    // The flag stops overlapping recoveries, and the finally block clears it on return or
    // exception.
    if (isRecoveringEncryptedMessages) return
    isRecoveringEncryptedMessages = true
    try {
        var lastError: Throwable? = null
        // Each attempt syncs and then refetches; the first page with no encrypted placeholders
        // ends the loop early.
        repeat(3) { attempt ->
            val recovered = runCatching {
                // Unlike the syncs in loadMessages and initializeSecureConversationAndLoad, this
                // one passes force = true.
                mlsGroupManager.syncArtifacts("circle", currentCircle.id, force = true)
                messageService.getCircleMessages(
                    currentCircle.id,
                    before = before,
                    limit = DEFAULT_MESSAGES_PAGE_SIZE
                ).getOrThrow()
            }.onFailure { lastError = it }.getOrNull()

            // A failed attempt leaves the list untouched and only records its exception in
            // lastError.
            if (recovered != null) {
                val page = recovered.messages
                if (loadOlder) {
                    val progress = computeOlderPageProgress(
                        fetchedMessages = page,
                        rawPageSize = recovered.rawPageSize,
                        previousCursor = before
                    )
                    oldestLoadedMessageCreatedAt = progress.nextCursor
                    hasMoreMessages = progress.hasMore
                    // The refetched older page goes first, so distinctBy, which keeps the first
                    // occurrence, prefers its copy of any message already shown.
                    messages = sanitizeVisibleMessages(page)
                        .plus(messages)
                        .distinctBy { it.id }
                        .reconcileWith(knownReadableMessages())
                        .let(::mergeWithDeletedGhosts)
                } else {
                    oldestLoadedMessageCreatedAt = page.minOfOrNull { it.createdAt }
                    messages = sanitizeVisibleMessages(page)
                        .reconcileWith(knownReadableMessages())
                        .let(::mergeWithDeletedGhosts)
                    // Uses the raw page size, not the sanitized count, so a full page stays
                    // pageable even when filtering hides some messages.
                    hasMoreMessages = recovered.rawPageSize >= DEFAULT_MESSAGES_PAGE_SIZE
                    shouldScrollToBottom = messages.isNotEmpty()
                }
                cacheMessagesSnapshot(messages)
                refreshBootstrapState()

                // This return skips the final error assignment, but the finally block still runs.
                if (!hasEncryptedPlaceholders(messages)) {
                    errorMessage = null
                    return
                }
            }

            if (attempt < 2) {
                // Waits 350 ms after the first attempt and 700 ms after the second, with no wait
                // after the third.
                delay((attempt + 1) * 350L)
            }
        }

        // Shows the message of the last exception thrown by any attempt; if no attempt threw, the
        // earlier error stays.
        errorMessage = lastError?.message ?: errorMessage
    } finally {
        isRecoveringEncryptedMessages = false
    }
}

internal fun CircleChatController.loadMessages(loadOlder: Boolean = false) {
    if (loadOlder) {
        // Paging older needs a cursor source and more pages, and no load of either kind in
        // progress; a fresh load only waits for another fresh load.
        if (isLoading || isLoadingOlder || !hasMoreMessages || messages.isEmpty()) return
    } else {
        if (isLoading) return
    }

    val before = if (loadOlder) {
        // Falls back to the oldest createdAt in the list when no cursor was stored.
        oldestLoadedMessageCreatedAt ?: messages.minOfOrNull { it.createdAt }
    } else {
        null
    }

    scope.launch {
        if (loadOlder) {
            isLoadingOlder = true
        } else {
            isLoading = true
            // A fresh load resets paging so older pages can be requested again.
            hasMoreMessages = true

            // Sync failures are ignored here; the fetch below still runs.
            runCatching {
                mlsGroupManager.syncArtifacts("circle", currentCircle.id)
            }
            refreshBootstrapState()
        }

        messageService.getCircleMessages(
            circleId = currentCircle.id,
            before = before,
            limit = DEFAULT_MESSAGES_PAGE_SIZE
        ).onSuccess { page ->
            // Cleared before any recovery below, so an error that recovery sets stays shown.
            errorMessage = null
            val fetched = page.messages
            if (!loadOlder) {
                val shouldRecover = hasEncryptedPlaceholders(fetched)
                oldestLoadedMessageCreatedAt = fetched.minOfOrNull { it.createdAt }
                messages = sanitizeVisibleMessages(fetched)
                    .reconcileWith(knownReadableMessages())
                    .let(::mergeWithDeletedGhosts)
                hasMoreMessages = page.rawPageSize >= DEFAULT_MESSAGES_PAGE_SIZE
                shouldScrollToBottom = messages.isNotEmpty()
                if (shouldRecover) {
                    // Recovery runs inline, so isLoading stays true until it finishes.
                    recoverEncryptedMessages()
                }
            } else {
                val shouldRecover = hasEncryptedPlaceholders(fetched)
                val progress = computeOlderPageProgress(
                    fetchedMessages = fetched,
                    rawPageSize = page.rawPageSize,
                    previousCursor = before
                )
                oldestLoadedMessageCreatedAt = progress.nextCursor
                messages = sanitizeVisibleMessages(fetched)
                    .plus(messages)
                    .distinctBy { it.id }
                    .reconcileWith(knownReadableMessages())
                    .let(::mergeWithDeletedGhosts)
                hasMoreMessages = progress.hasMore
                if (shouldRecover) {
                    recoverEncryptedMessages(before = before, loadOlder = true)
                }
            }
            cacheMessagesSnapshot(messages)
        }.onFailure {
            errorMessage = it.message ?: if (loadOlder) {
                "Could not load older messages."
            } else {
                "Could not load messages."
            }
        }

        // Reached after both success and failure, so the matching flag is always released.
        if (loadOlder) {
            isLoadingOlder = false
        } else {
            isLoading = false
        }
    }
}

internal suspend fun CircleChatController.initializeSecureConversationAndLoad() {
    runCatching {
        mlsGroupManager.syncArtifacts("circle", currentCircle.id)
    }.onFailure {
        // Records the error but does not stop setup; the load below still runs.
        errorMessage = "Encrypted chat setup failed while syncing secure updates. Messages may not decrypt until retry."
    }
    refreshBootstrapState()
    // Set even when the sync failed.
    isMlsReady = true
    loadMessages()
    // Without a current user, member setup and the second bootstrap refresh are skipped.
    val currentUserId = currentUser?.id ?: return
    runCatching {
        mlsGroupManager.ensureGroupMembers(
            conversationType = "circle",
            conversationId = currentCircle.id,
            memberUserIds = currentCircle.memberIds,
            creatorUserId = currentUserId
        )
    }.onFailure { error ->
        errorMessage = "Encrypted chat setup failed while preparing group members (${error.message?.takeIf { it.isNotBlank() } ?: "unknown error"}). New messages may not decrypt for everyone yet."
    }
    // Refreshes again so state reflects any group change from member setup.
    refreshBootstrapState()
}

internal suspend fun CircleChatController.loadUpcomingEvents() {
    // Captured once so the cached and network lists are filtered against the same cutoff.
    val nowMillis = Clock.System.now().toEpochMilliseconds()
    val cachedEvents = offlineCacheService.getCachedEvents(currentCircle.id)
    if (cachedEvents.isNotEmpty()) {
        // Dates that fail to parse count as now, so they pass the filter, then sort last via
        // Long.MAX_VALUE; only the three soonest are kept.
        upcomingEvents = cachedEvents
            .filter { event -> (parseEventMillis(event.date) ?: nowMillis) >= nowMillis }
            .sortedBy { event -> parseEventMillis(event.date) ?: Long.MAX_VALUE }
            .take(3)
    }

    try {
        val events = eventService.listEvents(currentCircle.id)
        // Writes the fresh list to the offline cache before showing it.
        offlineCacheService.cacheEvents(currentCircle.id, events)
        upcomingEvents = events
            .filter { event -> (parseEventMillis(event.date) ?: nowMillis) >= nowMillis }
            .sortedBy { event -> parseEventMillis(event.date) ?: Long.MAX_VALUE }
            .take(3)
    } catch (_: Exception) {
        // Keep whatever was shown from the offline cache.
    }
}

internal suspend fun CircleChatController.handleLiveUpdate(update: LiveUpdate) {
    when (update) {
        is MessageLiveUpdate -> {
            // Updates for other conversations or conversation types are dropped.
            if (update.conversationType != "circle" || update.conversationId != currentCircle.id) return

            if (update.action == "delete") {
                // A delete only replaces a message already in the list with its ghost;
                // preferReadableVersion picks between ghost and existing copy, and an unknown id
                // adds nothing.
                val replaced = messages.map { existing ->
                    if (existing.id == update.message.id) preferReadableVersion(update.message.toDeletedGhost(), existing) else existing
                }
                // If nothing changed, the cache write, error reset and UI resets are all skipped.
                if (replaced != messages) {
                    messages = replaced
                    cacheMessagesSnapshot(replaced)
                    errorMessage = null
                    // Closes the context menu and ends editing if they target the deleted message,
                    // restoring the draft.
                    if (contextMenuMessage?.id == update.message.id) {
                        clearContextMenu()
                    }
                    if (editingMessageId == update.message.id) {
                        stopEditing(restoreDraft = true)
                    }
                }
            } else {
                // Any action other than delete is upserted; only create also scrolls to the
                // bottom.
                val updated = messages.upsertPreservingReadable(update.message)
                if (updated != messages) {
                    messages = updated
                    cacheMessagesSnapshot(updated)
                    if (update.action == "create") {
                        shouldScrollToBottom = true
                    }
                    errorMessage = null
                }
                // Recovery runs for a placeholder even when the list did not change.
                if (update.message.isEncryptedPlaceholder()) {
                    recoverEncryptedMessages()
                    return
                }
            }
        }
        is MlsArtifactLiveUpdate -> {
            val artifact = update.artifact
            if (artifact.conversationType != "circle" || artifact.conversationId != currentCircle.id) return
            val applied = mlsGroupManager.processLiveArtifact(
                conversationType = artifact.conversationType,
                conversationId = artifact.conversationId,
                artifactType = artifact.artifactType,
                payloadBase64 = artifact.artifact,
                sequence = artifact.sequence,
                createdAt = artifact.createdAt
            )
            // Bootstrap state is refreshed only when the artifact was applied.
            if (applied == MlsArtifactApplyResult.APPLIED) {
                refreshBootstrapState()
            }
            // Messages reload after every artifact for this circle, whatever the apply result.
            loadMessages()
        }
        is CircleLiveUpdate -> {
            if (update.circle.id == currentCircle.id) {
                // Only updates to the circle currently shown are passed on.
                onCircleParamUpdated(update.circle)
            }
        }
        else -> Unit
    }
}
