/*
 * Draws a circle chat's header as a single floating bar containing a back button, the circle's
 * avatar and name, and a button for sharing join codes. A tap on the bar itself calls
 * onOpenCircleInfo, while the two icon buttons call onBack and onShowJoinCodes.
 */
package dev.solnetor.galletra.routes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import galletra.composeapp.generated.resources.Res
import galletra.composeapp.generated.resources.action_back
import galletra.composeapp.generated.resources.chat_share_join_code
import dev.solnetor.galletra.components.chat.ChatAvatar
import dev.solnetor.galletra.components.chat.ChatFloatingBar
import dev.solnetor.galletra.model.Circle
import org.jetbrains.compose.resources.stringResource

@Composable
fun CircleChatTopBar(
    circle: Circle,
    onBack: () -> Unit,
    onShowJoinCodes: () -> Unit,
    onOpenCircleInfo: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The bar's onClick is what opens circle info, so the whole header, not just the name, acts as
    // the entry point to it.
    ChatFloatingBar(
        modifier = modifier,
        onClick = onOpenCircleInfo,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        IconButton(onClick = onBack) {
            // The content description comes from a string resource, so screen readers announce a
            // localized label.
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(Res.string.action_back))
        }
        ChatAvatar(circle.name, circle.icon, size = 45.dp)
        // With weight(1f) the name takes whatever width is left between the avatar and the
        // join-code button. A long name is cut to one line with an ellipsis instead of pushing the
        // button off the bar.
        Text(
            text = circle.name,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        IconButton(onClick = onShowJoinCodes) {
            Icon(Icons.Rounded.PersonAdd, stringResource(Res.string.chat_share_join_code))
        }
    }
}
