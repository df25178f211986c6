/*
 * Applies circle live updates to the in-memory circle list, then caches the result offline, while
 * other update types are ignored.
 */
package dev.solnetor.galletra.circle

import androidx.compose.runtime.MutableState
import dev.solnetor.galletra.core.cache.OfflineCacheService
import dev.solnetor.galletra.core.live.CircleLiveUpdate
import dev.solnetor.galletra.core.live.LiveUpdate
import kotlinx.coroutines.flow.FlowCollector

internal class CircleLiveCollector(
    private val offlineCacheService: OfflineCacheService,
    private val circles: MutableState<List<Circle>>
) : FlowCollector<LiveUpdate> {
    override suspend fun emit(value: LiveUpdate) {
        if (value is CircleLiveUpdate) {
            // Any action other than exactly "delete" is applied as an upsert of the received
            // circle.
            val updatedCircles = if (value.action != "delete") {
                upsert(
                    list = readCircles(circles),
                    item = value.circle
                )
            } else {
                // A delete removes every circle with a matching id, and does nothing if none
                // matches.
                readCircles(circles)
                    .filterNot { circle -> circle.id == value.circle.id }
            }
            writeCircles(circles, updatedCircles)
            // The cache is filled from a fresh read of circles after the write.
            offlineCacheService.cacheCircles(
                circles = readCircles(circles)
            )
        }
    }
}
