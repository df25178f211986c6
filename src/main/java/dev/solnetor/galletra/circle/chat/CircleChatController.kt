/*
 * Holds the Compose-observable state of one circle's chat screen and the helpers that read it:
 * messages, composer text, edit draft, context menu, pagination and MLS readiness. Messages pass
 * through sanitizeVisibleMessages before they are cached or reused. That step drops encrypted
 * placeholders that the MLS bridge says to hide, or that are older than the earliest readable
 * message. Cache reads are memoized in cachedMessagesState, and cacheMessagesSnapshot writes the
 * same sanitized list to both the offline cache and that field so later reads agree. Editing saves
 * the composer's draft so stopEditing can put it back.
 */
package dev.solnetor.galletra.circle.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import dev.solnetor.galletra.circle.Circle
import dev.solnetor.galletra.core.cache.OfflineCacheService
import dev.solnetor.galletra.core.crypto.MlsCryptoBridge
import dev.solnetor.galletra.core.crypto.MlsGroupManager
import dev.solnetor.galletra.events.Event
import dev.solnetor.galletra.events.EventService
import dev.solnetor.galletra.profile.User
import kotlinx.coroutines.CoroutineScope

internal class CircleChatController(
    circle: Circle,
    currentUser: User?,
    internal val messageService: MessageService,
    internal val eventService: EventService,
    internal val offlineCacheService: OfflineCacheService,
    internal val mlsGroupManager: MlsGroupManager,
    internal val scope: CoroutineScope,
) {
    var currentCircle by mutableStateOf(circle)
        private set

    internal var currentUser by mutableStateOf(currentUser)
        private set

    var contextMenuMessage by mutableStateOf<ChatMessage?>(null)
    var contextMenuBounds by mutableStateOf<Rect?>(null)

    var messageText by mutableStateOf("")
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
    internal var cachedMessagesState by mutableStateOf<List<ChatMessage>?>(null)
    internal var oldestLoadedMessageCreatedAt by mutableStateOf<String?>(null)
    var isLoading by mutableStateOf(false)
    var isLoadingOlder by mutableStateOf(false)
    var hasMoreMessages by mutableStateOf(true)
    var errorMessage by mutableStateOf<String?>(null)
    var shouldScrollToBottom by mutableStateOf(false)

    var upcomingEvents by mutableStateOf<List<Event>>(emptyList())
    var isEventsPreviewExpanded by mutableStateOf(false)
    var eventsPreviewHeightPx by mutableStateOf(0)

    internal var pendingIdCounter by mutableStateOf(0)
    internal var isRecoveringEncryptedMessages by mutableStateOf(false)
    var editingMessageId by mutableStateOf<String?>(null)
    internal var editingOriginalContent by mutableStateOf("")
    internal var draftBeforeEditing by mutableStateOf<String?>(null)
    var isUpdatingMessage by mutableStateOf(false)
    var isMlsReady by mutableStateOf(false)
    /**
     * Seeded from the constructor's circle; conversationKey follows currentCircle, but this value
     * is only re-read when refreshBootstrapState is called.
     */
    var isConversationBootstrapped by mutableStateOf(
        MlsCryptoBridge.isConversationBootstrapped(conversationKey = "circle:${circle.id}"),
    )

    /**
     * Recomputed on each read, so circle id "42" gives "circle:42" and a later circle update
     * changes the key at once.
     */
    internal val conversationKey: String
        get() = "circle:${currentCircle.id}"

    internal val currentUserId: String?
        get() = currentUser?.id

    /**
     * The coordinator is the member whose id sorts lowest as a string, so every member computes
     * the same answer without talking to anyone; false when there are no members or no signed-in
     * user.
     */
    val isBootstrapCoordinator: Boolean
        get() = currentUserId != null && currentCircle.memberIds.minOrNull() == currentUserId

    /**
     * Replaces only the circle; messages and the memoized cache list stay as they are.
     */
    fun onCircleParamUpdated(circle: Circle) {
        currentCircle = circle
    }

    fun onInputsUpdated(circle: Circle, currentUser: User?) {
        currentCircle = circle
        this.currentUser = currentUser
    }

    fun displayMessages(): List<ChatMessage> = messages

    fun onTextChange(text: String) {
        messageText = text
        // Any typing clears a shown error; the check skips the state write when there is none.
        if (errorMessage != null) {
            errorMessage = null
        }
    }

    fun openContextMenu(message: ChatMessage, bounds: Rect) {
        contextMenuMessage = message
        contextMenuBounds = bounds
    }

    /**
     * Only the message whose menu is open is refreshed, and its object is replaced so the menu
     * shows its latest version; calls for other messages are ignored.
     */
    fun updateSelectedMessageBounds(message: ChatMessage, bounds: Rect) {
        if (contextMenuMessage?.id == message.id) {
            contextMenuMessage = message
            contextMenuBounds = bounds
        }
    }

    fun clearContextMenu() {
        contextMenuMessage = null
        contextMenuBounds = null
    }

    internal fun refreshBootstrapState() {
        isConversationBootstrapped = MlsCryptoBridge.isConversationBootstrapped(conversationKey = conversationKey)
    }

    /**
     * Hidden only when the message is an encrypted placeholder and the bridge agrees; if the
     * bridge call throws, the message stays visible.
     */
    internal fun shouldHideMessage(message: ChatMessage): Boolean =
        isEncryptedPlaceholder(message) &&
            runCatching {
                MlsCryptoBridge.shouldHideUndecryptableMessage(
                    conversationKey = conversationKey,
                    messageCreatedAt = message.createdAt,
                )
            }.getOrDefault(false)

    internal fun sanitizeVisibleMessages(items: List<ChatMessage>): List<ChatMessage> =
        sanitizeForDisplay(items, ::shouldHideMessage)

    /**
     * The offline cache is read and sanitized once, then memoized; an empty result is memoized
     * too, so later calls skip the cache service.
     */
    internal fun readCachedMessages(): List<ChatMessage> {
        cachedMessagesState?.let { return it }
        return sanitizeVisibleMessages(offlineCacheService.getCachedMessages(currentCircle.id))
            .also { cachedMessagesState = it }
    }

    /**
     * Sanitizing before the write keeps hidden placeholders out of the offline cache, and the memo
     * is updated so readCachedMessages returns this same list.
     */
    internal fun cacheMessagesSnapshot(items: List<ChatMessage>) {
        val sanitized = sanitizeVisibleMessages(items)
        offlineCacheService.cacheMessages(currentCircle.id, sanitized)
        cachedMessagesState = sanitized
    }

    /**
     * Requires a signed-in sender, a message that is not deleted and a SENT status, so pending or
     * failed sends cannot be edited; canDeleteMessage uses the same rule.
     */
    fun canEditMessage(message: ChatMessage): Boolean {
        if (message.isDeleted) return false
        val activeUserId = currentUserId ?: return false
        if (message.senderId != activeUserId) return false
        return message.sendStatus == SendStatus.SENT
    }

    fun canDeleteMessage(message: ChatMessage): Boolean = canEditMessage(message)

    /**
     * Ignored while an update is in flight. The draft is saved only when no edit is active, so
     * moving from one edit to another keeps the original draft.
     */
    fun startEditing(message: ChatMessage) {
        if (!canEditMessage(message) || isUpdatingMessage) return
        if (editingMessageId == null) {
            draftBeforeEditing = messageText
        }
        editingMessageId = message.id
        editingOriginalContent = message.content
        messageText = message.content
        errorMessage = null
    }

    /**
     * With restoreDraft false the composer is cleared; in both cases the saved draft is dropped.
     */
    fun stopEditing(restoreDraft: Boolean) {
        editingMessageId = null
        editingOriginalContent = ""
        messageText = if (restoreDraft) {
            draftBeforeEditing ?: ""
        } else {
            ""
        }
        draftBeforeEditing = null
    }

    internal fun hasEncryptedPlaceholders(items: List<ChatMessage>): Boolean =
        items.any { isEncryptedPlaceholder(it) }

    /**
     * Live messages come first, so distinctBy keeps the in-memory version when an id also appears
     * in the cache.
     */
    internal fun knownReadableMessages(): List<ChatMessage> =
        (messages + readCachedMessages())
            .let(::sanitizeVisibleMessages)
            .distinctBy { it.id }

    /**
     * Re-adds deleted messages from memory or cache that items lacks, so a fresh fetch does not
     * make a deletion vanish. For example, items [a, c] with a cached deleted b gives [a, b, c]
     * after sorting by the createdAt string. associateBy keeps the cache copy when an id is in
     * both lists. With no ghosts, items is returned unsorted.
     */
    internal fun mergeWithDeletedGhosts(items: List<ChatMessage>): List<ChatMessage> {
        val ghosts = (messages + readCachedMessages())
            .filter { it.isDeleted }
            .associateBy { it.id }
        if (ghosts.isEmpty()) return items

        val merged = items.toMutableList()
        ghosts.values.forEach { ghost ->
            if (merged.none { it.id == ghost.id }) {
                merged.add(ghost)
            }
        }
        return merged.sortedBy { it.createdAt }
    }

    /**
     * Fills the list from cache only when nothing is shown yet, so fetched messages are never
     * overwritten. It also sets the pagination cursor to the oldest cached timestamp and asks the
     * UI to scroll to the bottom.
     */
    fun loadCachedMessagesIfNeeded() {
        val cached = readCachedMessages()
        if (cached.isNotEmpty() && messages.isEmpty()) {
            messages = cached
            oldestLoadedMessageCreatedAt = cached.minOfOrNull { it.createdAt }
            shouldScrollToBottom = true
        }
    }
}
