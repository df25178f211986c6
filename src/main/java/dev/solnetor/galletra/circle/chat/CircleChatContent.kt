/*
 * Draws a circle's chat screen from state held on a CircleChatController. It shows a top bar, a
 * message composer, a body that is a spinner, an error or empty placeholder, or the message list,
 * an optional upcoming-events bar, and an overlay menu for a long-pressed message. Every value is
 * read from the controller, and every user action goes either to the controller or to helper
 * functions that take it, so the only local state is the animated blur radius. The events bar
 * reports its measured height back to the controller, and that height then sets the list's extra
 * top padding. Setting contextMenuMessage both blurs the chat and opens the overlay, and each menu
 * action clears it again.
 */
package dev.solnetor.galletra.circle.chat

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Navigation callbacks are left to the caller. listState is passed in, so the scroll position is
 * kept outside this composable.
 */
@Composable
fun CircleChatContent(
    controller: CircleChatController,
    listState: LazyListState,
    onBack: () -> Unit,
    onShowJoinCodes: () -> Unit,
    onOpenEvents: () -> Unit,
    onOpenCircleInfo: () -> Unit,
) {
    // Used only to turn the events bar's pixel height into dp for the list padding.
    val density = LocalDensity.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val clipboardManager = LocalClipboardManager.current
    // Haptics, the keyboard and the clipboard are read here because the lambdas that use them run
    // as event handlers, where CompositionLocals cannot be read.
    val haptic = LocalHapticFeedback.current
    // The chat behind an open context menu is blurred.
    val contentBlur by animateDpAsState(
        targetValue = if (controller.contextMenuMessage == null) 0.dp else 16.dp,
        label = "chat_blur_radius",
    )

    // The overlay is a sibling of ChatScreenLayout inside this Box, so it stacks above the layout
    // and is not blurred with it.
    Box(modifier = Modifier.fillMaxSize()) {
        // The composer needs three things to be enabled: no update in progress, the conversation
        // bootstrapped or this client acting as coordinator, and not a first load. A reload with
        // three cached messages keeps it enabled, while loading with no messages disables it.
        ChatScreenLayout(
            modifier = Modifier.blur(contentBlur),
            topBar = {
                CircleChatTopBar(
                    circle = controller.currentCircle,
                    onBack = onBack,
                    onShowJoinCodes = onShowJoinCodes,
                    onOpenCircleInfo = onOpenCircleInfo,
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(top = 8.dp)
                        .align(Alignment.TopCenter),
                )
            },
            bottomBar = {
                ChatComposer(
                    value = controller.messageText,
                    onValueChange = controller::onTextChange,
                    placeholderText = if (controller.editingMessageId == null) "Type a message..." else "Edit message...",
                    onSend = {
                        if (controller.editingMessageId != null) {
                            // Send is routed by editing state: updateEditedMessage while
                            // editingMessageId is set, otherwise sendMessage with the composer's
                            // current text.
                            updateEditedMessage(
                                controller = controller,
                            )
                        } else {
                            sendMessage(
                                controller = controller,
                            )
                        }
                    },
                    onCancelEdit = {
                        if (!controller.isUpdatingMessage) {
                            // Cancelling is ignored while an update is in flight, so editing
                            // cannot stop halfway through a save.
                            controller.stopEditing(restoreDraft = true)
                        }
                    },
                    enabled = (!controller.isLoading || controller.messages.isNotEmpty()) &&
                        !controller.isUpdatingMessage &&
                        (controller.isConversationBootstrapped || controller.isBootstrapCoordinator),
                    isEditing = controller.editingMessageId != null,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            },
        ) { contentPadding ->
            Box(modifier = Modifier.fillMaxSize()) {
                // Keeps the list clear of the events preview bar drawn on top of it.
                val listExtraTopPadding =
                    if (controller.upcomingEvents.isNotEmpty()) {
                        // For example, a 120 px bar at density 2.0 adds 60 dp. The height comes
                        // from the bar's onSizeChanged below, so it catches up one composition
                        // after the bar changes size.
                        with(density) { controller.eventsPreviewHeightPx.toDp() }
                    } else {
                        0.dp
                    }
                val listContentPadding = contentPadding.withExtraTop(listExtraTopPadding)
                // Branches are checked in order. The spinner appears only when loading with no
                // messages, so a reload keeps the list visible. An error replaces the body only
                // when there are no messages; otherwise it shows as the text further down.
                when {
                    controller.isLoading && controller.messages.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(listContentPadding),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    }

                    controller.messages.isEmpty() && controller.errorMessage != null -> {
                        ChatPlaceholderState(
                            title = "Could not load chat",
                            body = controller.errorMessage
                                ?: "Could not load messages.",
                            modifier = Modifier.padding(listContentPadding),
                            actionLabel = "Retry",
                            onAction = { loadMessages(controller = controller) },
                        )
                    }

                    // Reached with no messages, no error and no loading in progress.
                    controller.messages.isEmpty() -> {
                        ChatPlaceholderState(
                            title = "No messages yet",
                            body = "Start the conversation with your first secure message.",
                            modifier = Modifier.padding(listContentPadding),
                        )
                    }

                    else -> {
                        // The list receives controller.displayMessages() rather than the raw
                        // messages. Its own onSendMessage passes the content explicitly instead of
                        // reading the composer text.
                        ChatMessageList(
                            messages = controller.displayMessages(),
                            currentUserId = controller.currentUserId,
                            listState = listState,
                            contentPadding = listContentPadding,
                            onSendMessage = { content ->
                                sendMessage(
                                    controller = controller,
                                    content = content,
                                )
                            },
                            contextMenuMessageId = controller.contextMenuMessage?.id,
                            onOpenContextMenu = { message, bounds ->
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                keyboardController?.hide()
                                controller.openContextMenu(message, bounds)
                            },
                            onMessageBoundsChanged = { message, bounds ->
                                controller.updateSelectedMessageBounds(message, bounds)
                            },
                        )
                    }
                }

                // Drawn after the list so it sits on top of it. Left and right padding are read
                // with Ltr, so start and end take the physical left and right values whatever the
                // layout direction.
                if (controller.upcomingEvents.isNotEmpty()) {
                    ChatEventsPreviewBar(
                        events = controller.upcomingEvents,
                        isExpanded = controller.isEventsPreviewExpanded,
                        onToggleExpanded = {
                            controller.setEventsPreviewExpanded(!controller.isEventsPreviewExpanded)
                        },
                        onOpenEvents = onOpenEvents,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = contentPadding.calculateLeftPadding(LayoutDirection.Ltr),
                                top = contentPadding.calculateTopPadding(),
                                end = contentPadding.calculateRightPadding(LayoutDirection.Ltr),
                            )
                            .onSizeChanged { size ->
                                controller.setEventsPreviewHeightPx(size.height)
                            },
                    )
                }
            }

            // Appears only when messages exist, because with an empty list the same error is shown
            // in the placeholder.
            if (controller.errorMessage != null && controller.messages.isNotEmpty()) {
                Text(
                    text = controller.errorMessage.orEmpty(),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // Copied into locals so the null checks below smart-cast; the controller's properties
        // cannot be smart-cast directly.
        val messageMenu = controller.contextMenuMessage
        val messageMenuBounds = controller.contextMenuBounds
        if (messageMenu != null && messageMenuBounds != null) {
            // Ownership is decided only by comparing the current user id with the sender id.
            val isOwnMessage = controller.currentUserId == messageMenu.senderId
            // Each action runs before clearContextMenu and uses the captured messageMenu, so the
            // message is still available after the menu state is cleared.
            ChatContextMenuOverlay(
                message = messageMenu,
                bounds = messageMenuBounds,
                isOwnMessage = isOwnMessage,
                canEdit = controller.canEditMessage(messageMenu),
                canDelete = controller.canDeleteMessage(messageMenu),
                onCopy = {
                    clipboardManager.setText(AnnotatedString(messageMenu.content))
                    controller.clearContextMenu()
                },
                onEdit = {
                    controller.startEditing(messageMenu)
                    controller.clearContextMenu()
                },
                onDelete = {
                    deleteMessage(controller, messageMenu)
                    controller.clearContextMenu()
                },
                onDismiss = controller::clearContextMenu,
            )
        }
    }
}
