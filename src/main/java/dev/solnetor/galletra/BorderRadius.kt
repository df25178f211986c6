/*
 * Shared corner-radius sizes in dp for cards, profile icons and pills.
 */
package dev.solnetor.galletra

import androidx.compose.ui.unit.dp

object BorderRadius {
    val card = 25.dp
    val profileIcon = 17.dp
    val pill = 50.dp
}
