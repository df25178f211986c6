/*
 * Renders a horizontally scrolling strip of tappable chips, one per entry in the list, each
 * showing a round avatar beside the username. A tap passes that chip's user to the callback. The
 * bar keeps no state of its own, so what it shows and selects depends only on its arguments.
 */
package dev.solnetor.galletra.routes.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.solnetor.galletra.galletraCardBorder
import dev.solnetor.galletra.galletraCardShape
import dev.solnetor.galletra.model.UserLocation

/** One chip per user, in the order given; tapping a chip hands that user to [onUserSelected]. */
@Composable
fun UserLocationBar(
    userLocations: List<UserLocation>,
    onUserSelected: (UserLocation) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The lazy row composes only chips near the viewport. It adds 16dp of padding at both ends and
    // 8dp gaps between chips.
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying by userId keeps each chip's state tied to its user when the list reorders.
        // Compose requires these keys to be unique, so two entries with the same userId fail at
        // runtime. Clipping comes first in the chip modifier so the background, border and click
        // ripple all follow the card shape.
        items(userLocations, key = { it.userId }) { user ->
            Row(
                modifier = Modifier
                    .clip(galletraCardShape())
                    .background(MaterialTheme.colorScheme.surface)
                    .then(galletraCardBorder())
                    .clickable { onUserSelected(user) }
                    .padding(start = 6.dp, top = 6.dp, bottom = 6.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The avatar is 32dp, so with 6dp padding above and below, each chip is at least
                // 44dp tall.
                MapUserAvatar(user.username, user.avatarUrl, 32.dp)
                // The name is capped at 140dp and one line, so a long name ends in an ellipsis
                // rather than widening the chip.
                Text(
                    text = user.username,
                    modifier = Modifier.widthIn(max = 140.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
