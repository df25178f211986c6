/*
 * Renders one lazy-list row: it looks up the circle at the given index and passes it to CircleCard
 * with its unread count and click callbacks bound to that circle.
 */
package dev.solnetor.galletra.circle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class CircleItemContent(
    private val items: List<Circle>,
    private val onCircleClick: (Circle) -> Unit,
    private val onEventsClick: (Circle) -> Unit,
    private val unreadCountsState: State<Map<String, Int>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val circle = items[index]
        CircleCard(
            circle = circle,
            unreadCount = unreadCountsState.readUnreadCounts().getOrElse(key = circle.id) {
                0
            },
            onClick = { onCircleClick(circle) },
            onEventsClick = { onEventsClick(circle) }
        )
    }
}
