/*
 * Draws a profile avatar of the given size on the primary container colour, picking one of three
 * renderings from the icon string; shape and sizing come from galletraProfileIconStyle(size).
 */
package dev.solnetor.galletra.components.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import dev.solnetor.galletra.galletraProfileIconStyle

/**
 * Rounded avatar: an image when [icon] is a URL, the icon itself when it is an emoji or short
 * text, else the first letter of [name].
 */
@Composable
fun ChatAvatar(name: String, icon: String?, size: Dp) {
    Box(
        modifier = Modifier
            .galletraProfileIconStyle(size)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Branches are tried in order, so a null or blank icon always falls back to the initial;
        // e.g. name "  ana" gives "A" and an empty name gives empty text. The font is 40% of size,
        // so 32 dp yields 12.8 sp.
        when {
            icon.isNullOrBlank() -> Text(
                text = name.trim().take(1).uppercase(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.SemiBold,
            )

            // Only the http and https prefixes count as URLs; anything else, such as an emoji, is
            // drawn as text at 45% of size.
            icon.startsWith("http://") || icon.startsWith("https://") -> AsyncImage(
                model = icon,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )

            else -> Text(text = icon, fontSize = (size.value * 0.45f).sp)
        }
    }
}
