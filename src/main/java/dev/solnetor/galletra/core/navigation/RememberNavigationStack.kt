/*
 * Keeps one NavigationStack across recompositions. Later initialScreen values are ignored.
 */
package dev.solnetor.galletra.core.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun <T> rememberNavigationStack(initialScreen: T): NavigationStack<T> = remember {
    NavigationStack(initialScreen)
}
