/*
 * Building blocks for an event's detail view, all stateless and fed only by their parameters.
 * attendanceStatus maps a user id onto an AttendanceStatus by looking in the event's attendee
 * lists, and AttendeeRow turns that status into a coloured label beside the user's avatar or
 * initial. SectionCard frames a titled card whose body comes from the caller and can carry one
 * action button in its title row. MapPlaceholder draws a fixed-height tinted tile with a pin and
 * the location text instead of a map. attendanceStatus checks attendees first, so a user listed in
 * both lists counts as GOING.
 */
package dev.solnetor.galletra.routes.events

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import dev.solnetor.galletra.galletraCardShape
import dev.solnetor.galletra.galletraCardStyle
import dev.solnetor.galletra.galletraProfileIconStyle
import dev.solnetor.galletra.model.Event
import dev.solnetor.galletra.model.User

/** GOING if the user is in attendees, NOT_GOING if in nonAttendees, otherwise UNKNOWN. */
fun attendanceStatus(userId: String, event: Event): AttendanceStatus = when (userId) {
    in event.attendees -> AttendanceStatus.GOING
    in event.nonAttendees -> AttendanceStatus.NOT_GOING
    else -> AttendanceStatus.UNKNOWN
}

/** Card with a title row; onAction adds an open button to the title row. */
@Composable
fun SectionCard(
    title: String,
    modifier: Modifier = Modifier,
    onAction: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Clipping comes before the background so the fill follows the card's rounded shape; the
    // padding comes last so it insets the content inside the filled area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(galletraCardStyle())
            .clip(galletraCardShape())
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The title takes all spare width, which pushes the optional button to the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Without a callback no button is composed, so the title row keeps the full card
            // width.
            if (onAction != null) {
                IconButton(onClick = onAction, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, "Open in maps", tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // The caller's content sits below the title row, 8dp apart through the column's spacedBy
        // arrangement.
        content()
    }
}

@Composable
fun MapPlaceholder(location: String) {
    // The height is fixed at 120dp whatever the text length, so the tile keeps the same size for
    // every location.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp)
            .clip(galletraCardShape())
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(16.dp)) {
            Icon(Icons.Default.Place, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(32.dp))
            // Long locations stop at two lines with an ellipsis so they never grow past the tile.
            Text(
                location,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A null user (not loaded yet or not found) shows as "Unknown user". */
@Composable
fun AttendeeRow(user: User?, status: AttendanceStatus) {
    // The fallback name also feeds the initial and the image description below.
    val name = user?.username ?: "Unknown user"
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.galletraProfileIconStyle(36.dp).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // The image is loaded only when a URL exists; otherwise the first letter is shown. An
            // empty username gives an empty take(1), so the circle stays blank.
            if (user?.avatarUrl != null) {
                AsyncImage(user.avatarUrl, name, Modifier.size(36.dp), contentScale = ContentScale.Crop)
            } else {
                Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
        Text(name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Each status gets a label and a colour from the theme; UNKNOWN shows as "Maybe" in the
        // muted variant colour.
        val (label, color) = when (status) {
            AttendanceStatus.GOING -> "Going" to MaterialTheme.colorScheme.primary
            AttendanceStatus.NOT_GOING -> "Can't go" to MaterialTheme.colorScheme.error
            AttendanceStatus.UNKNOWN -> "Maybe" to MaterialTheme.colorScheme.onSurfaceVariant
        }
        Text(label, style = MaterialTheme.typography.labelMedium, color = color)
    }
}
