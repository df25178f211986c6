package dev.solnetor.galletra.routes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import dev.solnetor.galletra.crypto.MlsCryptoBridge
import dev.solnetor.galletra.model.ChatMessage
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.Event
import dev.solnetor.galletra.model.SendStatus
import dev.solnetor.galletra.model.User
import dev.solnetor.galletra.model.isEncryptedPlaceholder
import dev.solnetor.galletra.service.EventService
import dev.solnetor.galletra.service.MessageService
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.OfflineCacheService
import kotlinx.coroutines.CoroutineScope

/** State holder of one circle's chat; loading, live handling and actions are extensions on it. */
internal class CircleChatController(
    circle: Circle,
    currentUser: User?,
    val messageService: MessageService,
    val eventService: EventService,
    val offlineCacheService: OfflineCacheService,
    val mlsGroupManager: MlsGroupManager,
    val scope: CoroutineScope,
) {
    var currentCircle by mutableStateOf(circle)
        private set

    var currentUser by mutableStateOf(currentUser)
        private set

    var contextMenuMessage by mutableStateOf<ChatMessage?>(null)
    var contextMenuBounds by mutableStateOf<Rect?>(null)

    var messageText by mutableStateOf("")
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
    private var cachedMessagesState by mutableStateOf<List<ChatMessage>?>(null)
    var isLoading by mutableStateOf(false)
    var isLoadingOlder by mutableStateOf(false)
    var hasMoreMessages by mutableStateOf(true)
    var errorMessage by mutableStateOf<String?>(null)
    var shouldScrollToBottom by mutableStateOf(false)

    var upcomingEvents by mutableStateOf<List<Event>>(emptyList())
    var isEventsPreviewExpanded by mutableStateOf(false)
    var eventsPreviewHeightPx by mutableStateOf(0)

    var pendingIdCounter by mutableStateOf(0)
    var isRecoveringEncryptedMessages by mutableStateOf(false)
    var editingMessageId by mutableStateOf<String?>(null)
    var editingOriginalContent by mutableStateOf("")
        private set
    private var draftBeforeEditing by mutableStateOf<String?>(null)
    var isUpdatingMessage by mutableStateOf(false)
    var mlsReady by mutableStateOf(false)

    /**
     * Seeded from the constructor's circle; refreshBootstrapState must be called after the circle
     * changes, since this value is not recomputed automatically.
     */
    var isConversationBootstrapped by mutableStateOf(
        MlsCryptoBridge.isConversationBootstrapped(conversationKey = "circle:${circle.id}"),
    )

    val conversationKey: String
        get() = "circle:${currentCircle.id}"

    val currentUserId: String?
        get() = currentUser?.id

    /**
     * The coordinator is the member whose id sorts lowest as a string, so every member computes
     * the same answer without talking to anyone.
     */
    val isBootstrapCoordinator: Boolean
        get() = currentUserId != null && currentCircle.memberIds.minOrNull() == currentUserId

    fun onCircleParamUpdated(circle: Circle) {
        currentCircle = circle
    }

    fun onInputsUpdated(circle: Circle, currentUser: User?) {
        currentCircle = circle
        this.currentUser = currentUser
    }

    fun onTextChange(text: String) {
        messageText = text
        if (errorMessage != null) {
            errorMessage = null
        }
    }

    fun openContextMenu(message: ChatMessage, bounds: Rect) {
        contextMenuMessage = message
        contextMenuBounds = bounds
    }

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

    fun refreshBootstrapState() {
        isConversationBootstrapped = MlsCryptoBridge.isConversationBootstrapped(conversationKey = conversationKey)
    }

    /**
     * Only encrypted placeholders can be hidden, and a failure in the bridge keeps the message
     * visible rather than dropping it.
     */
    private fun shouldHideMessage(message: ChatMessage): Boolean =
        message.isEncryptedPlaceholder() &&
            runCatching {
                MlsCryptoBridge.shouldHideUndecryptableMessage(
                    conversationKey = conversationKey,
                    createdAt = message.createdAt,
                )
            }.getOrDefault(false)

    fun sanitizeVisibleMessages(items: List<ChatMessage>): List<ChatMessage> =
        items.sanitizeForDisplay(::shouldHideMessage)

    private fun readCachedMessages(): List<ChatMessage> {
        // The first read is memoised; later writes go through cacheMessagesSnapshot, which
        // replaces this state.
        cachedMessagesState?.let { return it }
        return sanitizeVisibleMessages(offlineCacheService.getCachedMessages(currentCircle.id))
            .also { cachedMessagesState = it }
    }

    /** The disk copy and the in-memory copy are both the sanitized list. */
    fun cacheMessagesSnapshot(items: List<ChatMessage>) {
        val sanitized = sanitizeVisibleMessages(items)
        offlineCacheService.cacheMessages(currentCircle.id, sanitized)
        cachedMessagesState = sanitized
    }

    fun canEditMessage(message: ChatMessage): Boolean {
        if (message.isDeleted) return false
        val activeUserId = currentUserId ?: return false
        if (message.senderId != activeUserId) return false
        // Pending or failed sends cannot be edited: only a SENT message is known to exist on the
        // server.
        return message.sendStatus == SendStatus.SENT
    }

    fun canDeleteMessage(message: ChatMessage): Boolean = canEditMessage(message)

    fun startEditing(message: ChatMessage) {
        if (!canEditMessage(message) || isUpdatingMessage) return
        // Keeps the draft from before the first edit; switching from one edited message to another
        // must not overwrite it with the previous message's text.
        if (editingMessageId == null) {
            draftBeforeEditing = messageText
        }
        editingMessageId = message.id
        editingOriginalContent = message.content
        messageText = message.content
        errorMessage = null
    }

    /**
     * Ends editing and takes the edited text out of the composer: clearComposer = true abandons
     * the edit and puts back the draft typed before it; false (the edit was saved) leaves the
     * composer empty.
     */
    fun stopEditing(clearComposer: Boolean) {
        editingMessageId = null
        editingOriginalContent = ""
        messageText = if (clearComposer) draftBeforeEditing.orEmpty() else ""
        draftBeforeEditing = null
    }

    fun hasEncryptedPlaceholders(items: List<ChatMessage>): Boolean =
        items.any { it.isEncryptedPlaceholder() }

    /** Live messages come first, so on duplicate ids the live copy wins over the cached one. */
    val knownReadableMessages: List<ChatMessage>
        get() = (messages + readCachedMessages())
            .let(::sanitizeVisibleMessages)
            .distinctBy { it.id }

    /**
     * Deleted messages present locally but absent from a fresh result are re-added so their
     * deletion markers stay visible; order is restored by createdAt string comparison.
     */
    fun mergeWithDeletedGhosts(items: List<ChatMessage>): List<ChatMessage> {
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

    fun loadCachedMessagesIfNeeded() {
        val cached = readCachedMessages()
        // Never overwrites messages already loaded, so a late cache read cannot replace fresher
        // data.
        if (cached.isNotEmpty() && messages.isEmpty()) {
            messages = cached
            shouldScrollToBottom = true
        }
    }
}

@Composable
internal fun rememberCircleChatController(
    circle: Circle,
    currentUser: User?,
    messageService: MessageService,
    eventService: EventService,
    offlineCacheService: OfflineCacheService,
    mlsGroupManager: MlsGroupManager,
): CircleChatController {
    val scope = rememberCoroutineScope()
    // Keyed on ids, not whole objects: a changed Circle or User with the same id keeps the
    // controller and its state. The scope belongs to this composition, so the controller's work
    // is cancelled when the screen leaves it.
    return remember(circle.id, currentUser?.id, messageService, eventService, offlineCacheService, mlsGroupManager) {
        CircleChatController(circle, currentUser, messageService, eventService, offlineCacheService, mlsGroupManager, scope)
    }
}
