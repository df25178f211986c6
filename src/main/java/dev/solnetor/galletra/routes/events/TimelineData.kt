package dev.solnetor.galletra.routes.events

/** Timeline items together with the index at which the upcoming events start */
data class TimelineData(
    val items: List<TimelineItem>,
    val upcomingStartIndex: Int,
)
