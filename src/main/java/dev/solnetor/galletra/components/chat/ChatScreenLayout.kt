/*
 * Provides the shared chat screen frame. ChatScreenLayout stacks content under two floating bars,
 * ChatFloatingBar is the card-like surface used for those bars and the composer, and
 * ChatPlaceholderState fills the content area for an empty or failed chat. The layout measures the
 * bars after they are placed and feeds the heights back as content padding. The first composition
 * therefore pads only 8 dp on each side, and the content recomposes once the heights arrive.
 */
package dev.solnetor.galletra.components.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.solnetor.galletra.galletraCardBorder
import dev.solnetor.galletra.galletraCardShape

/**
 * Full-screen chat frame: the bars float over the content, which gets their measured heights as
 * top and bottom padding so it can scroll underneath them.
 */
@Composable
fun ChatScreenLayout(
    modifier: Modifier = Modifier,
    topBar: @Composable BoxScope.() -> Unit,
    bottomBar: @Composable BoxScope.() -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    val density = LocalDensity.current
    // Heights are kept in pixels and turned into dp only when the padding is built.
    var topBarHeight by remember { mutableIntStateOf(0) }
    var bottomBarHeight by remember { mutableIntStateOf(0) }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // E.g. a 168 px top bar at density 3 gives 56 dp + 8 dp = 64 dp of top padding.
        val contentPadding = with(density) {
            PaddingValues(top = topBarHeight.toDp() + 8.dp, bottom = bottomBarHeight.toDp() + 8.dp)
        }
        // Content is emitted first, so the bars declared after it draw on top of it in the Box.
        content(contentPadding)
        // onSizeChanged fires only when the measured size differs, so a change in a bar's height
        // updates the padding while unchanged frames cause no state write.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .onSizeChanged { topBarHeight = it.height },
            content = topBar,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .onSizeChanged { bottomBarHeight = it.height },
            content = bottomBar,
        )
    }
}

/**
 * Card-styled bar floating over the chat; with [onClick] the whole bar is tappable, while buttons
 * inside it keep their own taps.
 */
@Composable
fun ChatFloatingBar(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: @Composable RowScope.() -> Unit,
) {
    // Padding comes before fillMaxWidth, so the bar spans the width minus 12 dp on each side, and
    // the border from galletraCardBorder sits inside that.
    Surface(
        modifier = modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .then(galletraCardBorder()),
        shape = galletraCardShape(),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp,
    ) {
        // The Row is clipped to the card shape before clickable, so the press ripple stays inside
        // the rounded corners; without onClick no click handling is added.
        Row(
            modifier = Modifier
                .clip(galletraCardShape())
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** Centered title and body for an empty or failed chat, with an optional action button. */
@Composable
fun ChatPlaceholderState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // spacedBy with CenterVertically centres the whole group vertically with 8 dp between items.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
        )
        Text(
            text = body,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // The button needs both actionLabel and onAction, so either one alone shows no button.
        if (actionLabel != null && onAction != null) {
            Button(onClick = onAction) {
                Text(actionLabel)
            }
        }
    }
}
