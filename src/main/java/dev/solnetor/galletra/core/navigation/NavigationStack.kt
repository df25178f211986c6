/*
 * Keeps a screen history in a Compose snapshot list, so composables that read currentScreen or
 * stack recompose when it changes. goBack and popToRoot never remove the bottom entry.
 */
package dev.solnetor.galletra.core.navigation

import androidx.compose.runtime.mutableStateListOf

class NavigationStack<T>(initialScreen: T) {
    /**
     * Runs before the change in navigate and replaceAll, in popToRoot even when already at root,
     * and in goBack only when it pops. replaceWhere does not call it.
     */
    var onNavigate: (() -> Unit)? = null

    private val _stack = mutableStateListOf<T>(initialScreen)

    val currentScreen: T
        get() = _stack.last()

    val canGoBack: Boolean
        get() = _stack.size > 1

    fun navigate(screen: T) {
        onNavigate?.invoke()
        _stack.add(screen)
    }

    /**
     * Returns true if navigation happened, false if already at root.
     */
    fun goBack(): Boolean {
        if (canGoBack) {
            onNavigate?.invoke()
            _stack.removeAt(_stack.lastIndex)
            return true
        }
        return false
    }

    fun popToRoot() {
        onNavigate?.invoke()
        while (_stack.size > 1) {
            _stack.removeAt(_stack.lastIndex)
        }
    }

    fun replaceAll(screen: T) {
        onNavigate?.invoke()
        _stack.clear()
        _stack.add(screen)
    }

    /**
     * Replaces only the first match, searching from the bottom. With no match, the stack stays
     * unchanged.
     */
    fun replaceWhere(predicate: (T) -> Boolean, replacement: T) {
        for (i in _stack.indices) {
            if (predicate(_stack[i])) {
                _stack[i] = replacement
                return
            }
        }
    }

    val stack: List<T>
        get() = _stack
}
