/*
 * Shows the context menu for one message as an overlay. The caller supplies bounds in root
 * coordinates; once positioned, the overlay records its own root origin and height and turns those
 * bounds into local offsets for the redrawn bubble and the menu card. The card reports its height
 * after it is measured and menuTop is recomputed on each change, so the first frame places the
 * menu below the bubble until both heights are known.
 */
package dev.solnetor.galletra.components.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.solnetor.galletra.galletraCardDefaults
import dev.solnetor.galletra.galletraCardShape
import dev.solnetor.galletra.galletraCardStyle
import dev.solnetor.galletra.model.ChatMessage
import dev.solnetor.galletra.navigation.PlatformBackHandler
import kotlin.math.roundToInt

/**
 * Long-press menu: the pressed bubble is redrawn at [bounds] (root coordinates) above a scrim, with
 * Copy, and Edit/Delete where allowed, below it (above it when there is no room). A tap outside or
 * Back dismisses it.
 */
@Composable
fun ChatContextMenuOverlay(
    message: ChatMessage,
    bounds: Rect,
    isOwnMessage: Boolean,
    canEdit: Boolean,
    canDelete: Boolean,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back is intercepted for as long as the overlay stays in composition, so the gesture closes
    // the menu instead of leaving the screen.
    PlatformBackHandler(enabled = true, onBack = onDismiss)
    val density = LocalDensity.current
    var origin by remember { mutableStateOf(Offset.Zero) }
    var overlayHeight by remember { mutableIntStateOf(0) }
    var menuHeight by remember { mutableIntStateOf(0) }
    val gap = with(density) { 8.dp.roundToPx() }
    // Subtracting the overlay's root origin turns root coordinates into offsets inside this Box;
    // e.g. bounds.top 500 px with origin.y 80 px puts the bubble at 420.
    val bubbleTop = (bounds.top - origin.y).roundToInt()
    val below = (bounds.bottom - origin.y).roundToInt() + gap
    // The menu moves above the bubble only when it would overflow the bottom and still fits above.
    // E.g. with origin 0, overlay 1000, bubble 800 to 900, gap 8 and menu 300: below is 908, and
    // 908 + 300 overflows, so the top becomes 800 - 8 - 300 = 492. When it fits neither way, it
    // stays below.
    val menuTop = if (below + menuHeight > overlayHeight && bubbleTop - gap - menuHeight >= 0) {
        bubbleTop - gap - menuHeight
    } else {
        below
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                // Writing these state values triggers recomposition, which recomputes bubbleTop
                // and menuTop.
                origin = it.positionInRoot()
                overlayHeight = it.size.height
            }
            .background(Color.Black.copy(alpha = 0.25f))
            .clickable(interactionSource = null, indication = null, onClick = onDismiss),
    ) {
        // The width is fixed to the measured bubble width, so the copy wraps its text just like
        // the original under the scrim.
        ChatMessageBubble(
            message = message,
            isOwn = isOwnMessage,
            modifier = Modifier
                .offset { IntOffset((bounds.left - origin.x).roundToInt(), bubbleTop) }
                .width(with(density) { bounds.width.toDp() }),
        )
        Card(
            modifier = Modifier
                .align(if (isOwnMessage) Alignment.TopEnd else Alignment.TopStart)
                .offset { IntOffset(0, menuTop) }
                .padding(horizontal = 16.dp)
                .widthIn(min = 180.dp)
                .onSizeChanged { menuHeight = it.height }
                .then(galletraCardStyle()),
            shape = galletraCardShape(),
            colors = galletraCardDefaults(),
        ) {
            Column {
                DropdownMenuItem(text = { Text("Copy") }, onClick = onCopy, leadingIcon = copyIcon)
                if (canEdit) {
                    DropdownMenuItem(text = { Text("Edit") }, onClick = onEdit, leadingIcon = editIcon)
                }
                if (canDelete) {
                    DropdownMenuItem(
                        text = { Text("Delete", color = MaterialTheme.colorScheme.error) },
                        onClick = onDelete,
                        leadingIcon = deleteIcon,
                    )
                }
            }
        }
    }
}
