/*
 * Renders the chat transcript as a LazyColumn keyed by message id and works with
 * ChatContextMenuOverlay. Each bubble measures its root bounds and passes them to
 * onOpenContextMenu on a long press. While its menu is open it keeps reporting them through
 * onMessageBoundsChanged and hides itself, so the overlay's copy is the only one visible. A status
 * line under each bubble shows send progress or the local time. ChatMessageBubble is shared by the
 * list and the overlay, so both draw the same bubble.
 */
package dev.solnetor.galletra.components.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import dev.solnetor.galletra.model.ChatMessage
import dev.solnetor.galletra.model.SendStatus
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Messages oldest first, own ones on the right. A long press opens the context menu with the
 * bubble's bounds; a tap on a failed message sends it again.
 */
@Composable
fun ChatMessageList(
    messages: List<ChatMessage>,
    currentUserId: String?,
    listState: LazyListState,
    contentPadding: PaddingValues,
    onRetryMessage: (ChatMessage) -> Unit,
    contextMenuMessageId: String?,
    onOpenContextMenu: (ChatMessage, Rect) -> Unit,
    onMessageBoundsChanged: (ChatMessage, Rect) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keying by id keeps each row's remembered bounds with its message when items are inserted
        // or reordered; LazyColumn throws on duplicate keys.
        items(messages, key = { it.id }) { message ->
            val isOwn = message.senderId == currentUserId
            // Starts as Rect.Zero and is refreshed on every layout pass, so a long press hands
            // over the latest position.
            var bounds by remember { mutableStateOf(Rect.Zero) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // The avatar and sender name appear only for others' messages; with currentUserId
                // null, no message with a non-null senderId counts as own.
                if (!isOwn) {
                    ChatAvatar(message.senderUsername, message.senderAvatarUrl, size = 32.dp)
                }
                // The 48 dp inset on the far side keeps a bubble from stretching to the opposite
                // edge.
                Column(
                    modifier = Modifier.padding(start = if (isOwn) 48.dp else 8.dp, end = if (isOwn) 0.dp else 48.dp),
                    horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start,
                ) {
                    if (!isOwn) {
                        Text(
                            text = message.senderUsername,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 12.dp, bottom = 2.dp),
                        )
                    }
                    // onGloballyPositioned comes before alpha in the chain, so the bubble is still
                    // measured and reports its bounds while drawn invisible.
                    ChatMessageBubble(
                        message = message,
                        isOwn = isOwn,
                        modifier = Modifier
                            .onGloballyPositioned { coordinates ->
                                bounds = Rect(coordinates.positionInRoot(), coordinates.size.toSize())
                                // Only the bubble whose menu is open reports its bounds, so the
                                // overlay follows it when the list scrolls or lays out again, and
                                // other bubbles make no calls.
                                if (message.id == contextMenuMessageId) {
                                    onMessageBoundsChanged(message, bounds)
                                }
                            }
                            // The bubble under an open menu is drawn by the overlay instead.
                            .alpha(if (message.id == contextMenuMessageId) 0f else 1f)
                            .combinedClickable(
                                onClick = {
                                    if (message.sendStatus == SendStatus.FAILED) onRetryMessage(message)
                                },
                                // Deleted messages and sends in flight have nothing to act on.
                                onLongClick = if (message.isDeleted || message.sendStatus == SendStatus.SENDING) {
                                    // A null onLongClick removes the long-press gesture, while
                                    // taps still reach onClick.
                                    null
                                } else {
                                    { onOpenContextMenu(message, bounds) }
                                },
                            ),
                    )
                    // The when covers SENDING, FAILED and SENT with no else, so a new SendStatus
                    // value stops this compiling until it gets a branch; only SENT shows the time.
                    Text(
                        text = when (message.sendStatus) {
                            SendStatus.SENDING -> "Sending…"
                            SendStatus.FAILED -> "Not sent · Tap to retry"
                            SendStatus.SENT -> formatMessageTime(message.createdAt)
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = if (message.sendStatus == SendStatus.FAILED) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}

/** One message bubble; also drawn by the context menu over the blurred chat. */
@Composable
internal fun ChatMessageBubble(message: ChatMessage, isOwn: Boolean, modifier: Modifier = Modifier) {
    // The minimum width keeps very short messages, e.g. a single emoji, at least 48 dp wide; own
    // bubbles take the primary colours, others surfaceVariant.
    Surface(
        modifier = modifier.widthIn(min = 48.dp),
        shape = RoundedCornerShape(20.dp),
        color = if (isOwn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (isOwn) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Text(
            text = if (message.isDeleted) "This message was deleted" else message.content,
            style = MaterialTheme.typography.bodyMedium,
            fontStyle = if (message.isDeleted) FontStyle.Italic else null,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
        )
    }
}

/** Local "HH:mm" of an ISO timestamp; an unparseable one shows nothing. */
private fun formatMessageTime(createdAt: String): String =
    runCatching {
        // Instant.parse needs an ISO-8601 instant with Z or an offset; anything else throws, and
        // runCatching turns that into an empty string. Both parts are zero-padded, in 24-hour
        // form, so 9:05 shows as 09:05.
        val time = Instant.parse(createdAt).toLocalDateTime(TimeZone.currentSystemDefault())
        "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
    }.getOrDefault("")
