/*
 * Joins a circle with a join code, refreshes the home screen, then tells the caller that
 * membership changed. Any exception along the way shows a snackbar instead.
 */
package dev.solnetor.galletra.circle

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.solnetor.galletra.core.cache.OfflineCacheService
import kotlinx.coroutines.CoroutineScope

internal suspend fun joinCircleWithFeedback(
    circleService: CircleService,
    code: String,
    onCircleMembershipChanged: () -> Unit,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    offlineCacheService: OfflineCacheService,
    circles: MutableState<List<Circle>>
) {
    try {
        // checkNotNull turns a null join result into an IllegalStateException, so a rejected code
        // shows the same snackbar as a thrown error.
        checkNotNull(circleService.joinCircle(joinCode = code))
        refreshHomeScreen(
            scope = scope,
            circleService = circleService,
            offlineCacheService = offlineCacheService,
            circles = circles
        )
        // Runs only after joining and refresh both succeed.
        onCircleMembershipChanged()
    } catch (error: Exception) {
        snackbarHostState.showSnackbar("Could not join circle. Please check the code and try again.")
    }
}
