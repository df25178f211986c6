/*
 * Converts each user's latitude and longitude to a screen point through the map camera projection
 * and draws a pin there. Each pin is a shadowed, ringed round avatar above a name label. All pins
 * are stacked in one full-size Box. Positions are computed during composition, so pins move only
 * when the overlay recomposes with a changed projection. The round avatar composable is shared
 * with the location bar.
 */
package dev.solnetor.galletra.routes.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import dev.solnetor.galletra.model.UserLocation
import org.maplibre.compose.camera.CameraProjection
import org.maplibre.spatialk.geojson.Position

/**
 * This is the fixed pin width. Half of it is subtracted from x so the column, and the centred
 * avatar in it, sits over the point.
 */
private val PIN_WIDTH = 96.dp
/**
 * This is the full ringed avatar size. Half of it is subtracted from y so the avatar's centre, not
 * the top of the column, lands on the point.
 */
private val PIN_AVATAR = 44.dp

/** Round avatar; without an avatar URL the first letter of the name stands in. */
@Composable
internal fun MapUserAvatar(name: String, avatarUrl: String?, size: Dp) {
    // Clipping to a circle before the background makes the container colour show as a disc behind
    // the image or letter.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (avatarUrl != null) {
            // Crop fills the whole circle by trimming the image's longer side. The name serves as
            // the content description.
            AsyncImage(avatarUrl, name, Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            // For an empty name, take(1) yields an empty string and the disc stays blank.
            Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/**
 * Draws each user as an avatar pin with the name below it, the avatar centred on the user's
 * screen position from [projection].
 */
@Composable
fun UserPinOverlay(projection: CameraProjection, userLocations: List<UserLocation>) {
    // Pin offsets are measured from this Box's top-left corner.
    Box(modifier = Modifier.fillMaxSize()) {
        userLocations.forEach { user ->
            key(user.userId) {
                // The position takes longitude first, then latitude, following the GeoJSON order.
                val screen = projection.screenLocationFromPosition(Position(user.lng, user.lat))
                // For a user projected to (200dp, 300dp), the column starts at x 200−48 = 152dp
                // and y 300−22 = 278dp. The 44dp avatar then spans 278–322dp vertically, centred
                // on 300dp.
                Column(
                    modifier = Modifier
                        .offset(screen.x - PIN_WIDTH / 2, screen.y - PIN_AVATAR / 2)
                        .width(PIN_WIDTH),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 2dp border is drawn inside the bounds, and the 2dp padding holds a 40dp
                    // avatar. That gives 40 + 2×2 = 44dp, equal to PIN_AVATAR, which the y offset
                    // relies on.
                    Box(
                        modifier = Modifier
                            .shadow(4.dp, CircleShape)
                            .border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
                            .padding(2.dp),
                    ) {
                        MapUserAvatar(user.username, user.avatarUrl, PIN_AVATAR - 4.dp)
                    }
                    // The label is one line, ellipsized at the 96dp column width. The outer
                    // padding separates it from the avatar, and the inner padding sits inside its
                    // rounded background.
                    Text(
                        text = user.username,
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
