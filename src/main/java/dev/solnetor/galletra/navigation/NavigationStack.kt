/*
 * Holds screen history as a list whose last entry is the screen shown. Every operation here keeps
 * at least one entry, so the last() call in currentScreen cannot fail on an empty list.
 * rememberNavigationStack keeps one instance across recompositions and ignores later initialScreen
 * values.
 */
package dev.solnetor.galletra.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf

/**
 * A custom navigation stack that manages screen history.
 * Uses Compose's snapshot state for reactive UI updates.
 */
class NavigationStack<T>(initialScreen: T) {
    private val _stack = mutableStateListOf(initialScreen)

    val currentScreen: T get() = _stack.last()
    val canGoBack: Boolean get() = _stack.size > 1
    val stack: List<T> get() = _stack

    fun navigate(screen: T) {
        _stack.add(screen)
    }

    fun goBack(): Boolean {
        if (canGoBack) {
            _stack.removeLast()
            return true
        }
        // When only the root is left, nothing is removed and false reports this.
        return false
    }

    fun popToRoot() {
        while (_stack.size > 1) {
            _stack.removeLast()
        }
    }

    fun replaceAll(screen: T) {
        _stack.clear()
        _stack.add(screen)
    }
}

@Composable
fun <T> rememberNavigationStack(initialScreen: T): NavigationStack<T> {
    return remember { NavigationStack(initialScreen) }
}
