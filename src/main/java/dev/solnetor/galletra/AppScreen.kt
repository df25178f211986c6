/*
 * Lists the app's top-level screens, each with the title and icon used to show it.
 */
package dev.solnetor.galletra

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

enum class AppScreen(
    val title: String,
    val icon: ImageVector
) {
    /**
     * Declaration order sets ordinal, so reordering entries changes any ordinal-based position or
     * saved index.
     */
    Map("Map", Icons.Default.Map),
    Home("Home", Icons.Default.Home),
    Profile("Profile", Icons.Default.Person)
}
