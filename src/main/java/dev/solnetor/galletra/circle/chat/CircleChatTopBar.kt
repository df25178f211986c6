/*
 * Draws the chat screen's top bar as one floating row, spaced 8dp apart: back button, circle
 * avatar, circle name and a join-codes button. Taps on the bar outside the two icon buttons go to
 * onOpenCircleInfo. The icon buttons handle their own taps.
 */
package dev.solnetor.galletra.circle.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.solnetor.galletra.circle.Circle

@Composable
fun CircleChatTopBar(
    circle: Circle,
    onBack: () -> Unit,
    onShowJoinCodes: () -> Unit,
    onOpenCircleInfo: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Tapping the bar itself opens the circle info.
    ChatFloatingBar(
        modifier = modifier,
        onClick = onOpenCircleInfo,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        // The avatar has a fixed 45dp size, so only the name flexes.
        ChatAvatar(circle.name, circle.icon, size = 45.dp)
        // weight(1f) lets the name take all width left after the fixed items, which pushes the
        // join-codes button to the far edge. Long names are cut to one line with an ellipsis.
        Text(
            text = circle.name,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )

        IconButton(onClick = onShowJoinCodes) {
            Icon(Icons.Default.Add, contentDescription = "Join Codes")
        }
    }
}
