/*
 * Creates a circle by name, refreshes the home screen, then tells the caller that membership
 * changed. Any exception along the way shows a snackbar instead.
 */
package dev.solnetor.galletra.circle

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.solnetor.galletra.core.cache.OfflineCacheService
import kotlinx.coroutines.CoroutineScope

internal suspend fun createCircleWithFeedback(
    circleService: CircleService,
    name: String,
    onCircleMembershipChanged: () -> Unit,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    offlineCacheService: OfflineCacheService,
    circles: MutableState<List<Circle>>
) {
    try {
        // checkNotNull turns a null result into an IllegalStateException, so it reaches the same
        // snackbar path as a thrown error.
        checkNotNull(circleService.createCircle(name = name))
        refreshHomeScreen(
            scope = scope,
            circleService = circleService,
            offlineCacheService = offlineCacheService,
            circles = circles
        )
        // Runs only after creation and refresh both succeed.
        onCircleMembershipChanged()
    } catch (error: Exception) {
        snackbarHostState.showSnackbar("Could not create circle. Please try again.")
    }
}
