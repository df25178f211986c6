/*
 * Tests NavigationStack, which starts from a root screen. navigate pushes a screen, goBack pops
 * one and returns false once only the root is left, popToRoot keeps just the root, and replaceAll
 * leaves a single new root with no way back.
 */
package dev.solnetor.galletra.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationStackTest {
    @Test
    fun backStopsAtTheRoot() {
        val stack = NavigationStack("home")
        stack.navigate("chat")
        stack.navigate("events")
        assertTrue(stack.goBack())
        assertEquals("chat", stack.currentScreen)
        assertTrue(stack.goBack())
        assertFalse(stack.goBack())
        assertEquals("home", stack.currentScreen)
    }

    @Test
    fun popToRootAndReplaceAll() {
        val stack = NavigationStack("home")
        stack.navigate("a")
        stack.navigate("b")
        stack.popToRoot()
        assertEquals(listOf("home"), stack.stack)
        stack.navigate("a")
        stack.replaceAll("login")
        assertEquals(listOf("login"), stack.stack)
        assertFalse(stack.canGoBack)
    }
}
