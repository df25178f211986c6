/*
 * Sets the app's Material 3 look: two fixed color schemes, a wrapper that picks one by the dark
 * flag, and builders for card colors, shape, border, shadow and profile icon style. GalletraTheme
 * installs the chosen scheme, and galletraCardDefaults reads its surface back out, so it must run
 * inside that theme to get these colors. The Modifier builders do not read the theme.
 */
package dev.solnetor.galletra

import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Used whenever darkTheme is false; surface and background share one value here, so only the
 * border and shadow set cards apart from the screen.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF5456AB),
    onPrimary = Color(0xFFEEEEF7),
    primaryContainer = Color(0xFF9899CD),
    onPrimaryContainer = Color(0xFF111122),
    inversePrimary = Color(0xFF7677BC),
    secondary = Color(0xFFAB548E),
    onSecondary = Color(0xFFF7EEF4),
    secondaryContainer = Color(0xFFCD98BB),
    onSecondaryContainer = Color(0xFF22111C),
    tertiary = Color(0xFFAB546E),
    onTertiary = Color(0xFFF7EEF1),
    tertiaryContainer = Color(0xFFCD98A8),
    onTertiaryContainer = Color(0xFF221116),
    background = Color(0xFFE7E8FD),
    onBackground = Color(0xFF090911),
    surface = Color(0xFFE7E8FD),
    onSurface = Color(0xFF090911),
    surfaceVariant = Color(0xFFD0D1FB),
    onSurfaceVariant = Color(0xFF333366),
    surfaceTint = Color(0xFF5456AB),
    inverseSurface = Color(0xFF111122),
    inverseOnSurface = Color(0xFFDDDDEE),
    outline = Color(0xFF7777BB),
    outlineVariant = Color(0xFFA1A4F7),
    scrim = Color(0xFF000000)
)

/**
 * Used when darkTheme is true; unlike the light scheme, surface differs from background, so card
 * containers stand out as a separate layer.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF5456AB),
    onPrimary = Color(0xFF080911),
    primaryContainer = Color(0xFF323367),
    onPrimaryContainer = Color(0xFFDDDDEE),
    inversePrimary = Color(0xFF434489),
    secondary = Color(0xFFAB548E),
    onSecondary = Color(0xFF11080E),
    secondaryContainer = Color(0xFF673255),
    onSecondaryContainer = Color(0xFFEEDDE8),
    tertiary = Color(0xFFAB546E),
    onTertiary = Color(0xFF11080B),
    tertiaryContainer = Color(0xFF673242),
    onTertiaryContainer = Color(0xFFEEDDE2),
    background = Color(0xFF020318),
    onBackground = Color(0xFFEEEEF6),
    surface = Color(0xFF0C0D35),
    onSurface = Color(0xFFEEEEF6),
    surfaceVariant = Color(0xFF04052F),
    onSurfaceVariant = Color(0xFF9999CC),
    surfaceTint = Color(0xFF7677BC),
    inverseSurface = Color(0xFFDDDDEE),
    inverseOnSurface = Color(0xFF111122),
    outline = Color(0xFF7777BB),
    outlineVariant = Color(0xFF444488),
    scrim = Color(0xFF000000)
)

// Card border constants
private val BorderColor = Color(0xFFE6E6F3)
/**
 * Applied through copy at each call, so the border is a mostly transparent tint of BorderColor
 * over whatever lies beneath.
 */
private const val BorderAlpha = 0.14f

/**
 * Main theme composable
 */
@Composable
fun GalletraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only the darkTheme flag decides; by default it follows the system setting, but callers may
    // force either scheme.
    val colorScheme = when {
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // Only colors are overridden; typography and shapes stay at MaterialTheme defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}

/**
 * Card colors using the theme surface
 */
@Composable
fun galletraCardDefaults(): CardColors {
    // Only the container color is set; every other card color keeps its CardDefaults value.
    return CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surface
    )
}

/**
 * Card shape
 */
@Composable
fun galletraCardShape(): RoundedCornerShape {
    // Keep this radius in step with the border shape in galletraCardBorder, or the outline will not
    // follow the card edge.
    return RoundedCornerShape(BorderRadius.card)
}

/**
 * Card border
 */
fun galletraCardBorder(): Modifier {
    // Built from the Modifier companion, so it carries none of the caller's modifiers and must be
    // combined with then.
    return Modifier.border(
        width = 1.dp,
        color = BorderColor.copy(alpha = BorderAlpha),
        shape = RoundedCornerShape(BorderRadius.card)
    )
}

/**
 * Card shadow
 */
fun galletraCardShadow(): Modifier {
    // The spot color is twice as opaque as the ambient color, at 0.2 against 0.1 alpha.
    return Modifier.shadow(
        elevation = 4.dp,
        ambientColor = Color.Black.copy(alpha = 0.1f),
        spotColor = Color.Black.copy(alpha = 0.2f)
    )
}

/**
 * Complete card styling (shadow plus border)
 * Usage:
 * Card(modifier = galletraCardStyle()) { ... }
 */
fun galletraCardStyle(): Modifier {
    // Shadow comes before border, so the border is drawn within the shadowed layer; since this
    // starts from an empty Modifier, callers append it to their own chain with then.
    return Modifier
        .then(galletraCardShadow())
        .then(galletraCardBorder())
}

/**
 * Profile icon style: fixed size, clipped to rounded corners
 */
fun Modifier.galletraProfileIconStyle(size: Dp = 64.dp): Modifier {
    // Size is fixed before clipping, so by default the rounded clip is cut from a 64 by 64 dp box;
    // modifiers already in the caller's chain apply first.
    return this
        .size(size)
        .clip(RoundedCornerShape(BorderRadius.profileIcon))
}
