/*
 * Draws the circle chat from the controller's fields and routes each user action back to a
 * controller method; the only value it owns is the animated blur. One Box stacks two layers: the
 * chat layout, blurred while a context menu is open, and above it the context-menu overlay. The
 * message area shows exactly one of a spinner, a load-error placeholder, an empty placeholder or
 * the message list. The events preview bar and an inline error line are drawn over that area. The
 * bar's measured height flows back through the controller into the list's top padding, so the
 * padding follows a size change one composition later.
 */
package dev.solnetor.galletra.routes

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
import dev.solnetor.galletra.components.chat.ChatComposer
import dev.solnetor.galletra.components.chat.ChatContextMenuOverlay
import dev.solnetor.galletra.components.chat.ChatEventsPreviewBar
import dev.solnetor.galletra.components.chat.ChatMessageList
import dev.solnetor.galletra.components.chat.ChatPlaceholderState
import dev.solnetor.galletra.components.chat.ChatScreenLayout

@Composable
internal fun CircleChatContent(
    controller: CircleChatController,
    listState: LazyListState,
    onBack: () -> Unit,
    onOpenJoinCodes: () -> Unit,
    onOpenEvents: () -> Unit,
) {
    // Density converts the events bar's height from pixels to dp below.
    val density = LocalDensity.current
    // May be null, so hiding the keyboard on a long press uses a null-checked call.
    val keyboardController = LocalSoftwareKeyboardController.current
    // This clipboard manager's setText takes the AnnotatedString built by the copy action; the
    // deprecation warning is suppressed for this one declaration.
    @Suppress("DEPRECATION")
    val clipboardManager = LocalClipboardManager.current
    // Gives the long press that opens a context menu a tactile response.
    val haptic = LocalHapticFeedback.current
    // The chat behind an open context menu is blurred.
    val contentBlur by animateDpAsState(
        targetValue = if (controller.contextMenuMessage == null) 0.dp else 16.dp,
        label = "chat_blur_radius",
    )

    // The overlay is a sibling drawn after the layout, so it sits above the chat and escapes the
    // blur applied to the layout alone.
    Box(modifier = Modifier.fillMaxSize()) {
        // The composer needs three things to be enabled. First, loading must be over or messages
        // must already be shown. Second, no edit or delete may be running. Third, the conversation
        // must be bootstrapped or this user must be the bootstrap coordinator, for whom
        // sendMessage runs the group setup itself. For example, a first load with no messages yet
        // keeps the composer disabled.
        ChatScreenLayout(
            modifier = Modifier.blur(contentBlur),
            topBar = {
                // The app has no circle-info screen: tapping the bar opens the circle's events.
                CircleChatTopBar(
                    circle = controller.currentCircle,
                    onBack = onBack,
                    onShowJoinCodes = onOpenJoinCodes,
                    onOpenCircleInfo = onOpenEvents,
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
                            // The same send button saves an edit while one is in progress and
                            // sends a new message otherwise.
                            controller.updateEditedMessage()
                        } else {
                            controller.sendMessage()
                        }
                    },
                    onCancelEdit = {
                        if (!controller.isUpdatingMessage) {
                            // Cancel is ignored while an update or delete is in flight, so edit
                            // mode cannot end under a save whose success path still calls
                            // stopEditing.
                            controller.stopEditing(clearComposer = true)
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
                // Keeps the first message clear of the events preview bar drawn over the list;
                // the bar reports its height in pixels through onSizeChanged.
                val listExtraTopPadding =
                    if (controller.upcomingEvents.isNotEmpty()) {
                        // For example, a 120 px bar at density 2.0 adds 60 dp of top padding.
                        with(density) { controller.eventsPreviewHeightPx.toDp() }
                    } else {
                        // With no events no bar is drawn, so any height stored earlier is ignored.
                        0.dp
                    }
                val listContentPadding = contentPadding.withExtraTop(listExtraTopPadding)
                // The branches are tried in order. A load error becomes a placeholder only when
                // there are no messages, and the list shows whenever messages exist, even during a
                // reload or with an error.
                when {
                    // A spinner shows only while nothing is loaded yet; a reload keeps the list.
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

                    // With messages present, an error is shown as a line of text instead.
                    controller.messages.isEmpty() && controller.errorMessage != null -> {
                        // Retry reloads the chat through loadMessages. The body falls back to a
                        // fixed text if errorMessage reads null here.
                        ChatPlaceholderState(
                            title = "Could not load chat",
                            body = controller.errorMessage ?: "Could not load messages.",
                            modifier = Modifier.padding(listContentPadding),
                            actionLabel = "Retry",
                            onAction = { controller.loadMessages() },
                        )
                    }

                    // Reached with no messages, no load running and no error: an invitation to
                    // write, without an action.
                    controller.messages.isEmpty() -> {
                        ChatPlaceholderState(
                            title = "No messages yet",
                            body = "Start the conversation with your first secure message.",
                            modifier = Modifier.padding(listContentPadding),
                        )
                    }

                    else -> {
                        // A failed bubble's retry goes through sendMessage with that message, so
                        // the bubble is replaced in place. A long press gives haptic feedback,
                        // hides the keyboard and opens the menu at the bubble's bounds, which then
                        // keep updating through updateSelectedMessageBounds.
                        ChatMessageList(
                            messages = controller.messages,
                            currentUserId = controller.currentUserId,
                            listState = listState,
                            contentPadding = listContentPadding,
                            onRetryMessage = { failed -> controller.sendMessage(retryMessage = failed) },
                            contextMenuMessageId = controller.contextMenuMessage?.id,
                            onOpenContextMenu = { message, bounds ->
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                keyboardController?.hide()
                                controller.openContextMenu(message, bounds)
                            },
                            onMessageBoundsChanged = controller::updateSelectedMessageBounds,
                        )
                    }
                }

                // Drawn after the list in the same Box, so it lies above the list; its measured
                // height feeds listExtraTopPadding on the next composition.
                if (controller.upcomingEvents.isNotEmpty()) {
                    // The bar takes its left, top and right padding from the layout's content
                    // padding, and it writes its height back on every size change.
                    ChatEventsPreviewBar(
                        events = controller.upcomingEvents,
                        expanded = controller.isEventsPreviewExpanded,
                        onToggleExpanded = {
                            controller.isEventsPreviewExpanded = !controller.isEventsPreviewExpanded
                        },
                        onOpenEvents = onOpenEvents,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = contentPadding.calculateLeftPadding(LayoutDirection.Ltr),
                                top = contentPadding.calculateTopPadding(),
                                end = contentPadding.calculateRightPadding(LayoutDirection.Ltr),
                            )
                            .onSizeChanged { size -> controller.eventsPreviewHeightPx = size.height },
                    )
                }

                // The inline error shows only beside existing messages; with none, the placeholder
                // above shows the error instead. It sits just above the composer's bottom padding.
                if (controller.errorMessage != null && controller.messages.isNotEmpty()) {
                    Text(
                        text = controller.errorMessage.orEmpty(),
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = contentPadding.calculateBottomPadding())
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        // Read into locals so the smart cast to non-null holds inside the menu callbacks; without
        // both the message and its bounds no menu is drawn.
        val messageMenu = controller.contextMenuMessage
        val messageMenuBounds = controller.contextMenuBounds
        if (messageMenu != null && messageMenuBounds != null) {
            // Ownership, edit and delete rights are decided per message by the controller. Each
            // action closes the menu after it runs. Delete closes it at once, while
            // deleteMessage's success path also clears a menu that still points at the message.
            ChatContextMenuOverlay(
                message = messageMenu,
                bounds = messageMenuBounds,
                isOwnMessage = controller.currentUserId == messageMenu.senderId,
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
                    controller.deleteMessage(messageMenu)
                    controller.clearContextMenu()
                },
                onDismiss = controller::clearContextMenu,
            )
        }
    }
}
