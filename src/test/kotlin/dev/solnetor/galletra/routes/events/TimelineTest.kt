package dev.solnetor.galletra.routes.events

import androidx.compose.runtime.mutableStateOf
import dev.solnetor.galletra.live.EventLiveUpdate
import dev.solnetor.galletra.live.LiveUpdateKind
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.Event
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.todayIn
import org.junit.Assert.assertEquals
import org.junit.Test

class TimelineTest {
    // UTC+14: most local days differ from the UTC day of the same instant
    private val zone = TimeZone.of("Pacific/Kiritimati")
    private val today = Clock.System.todayIn(zone)

    private fun event(title: String, date: String?, circleId: String = "c1") = Event(title, circleId, "u1", title, date = date)
    private fun at(day: LocalDate, hour: Int) = LocalDateTime(day, LocalTime(hour, 30)).toInstant(zone).toString()
    private fun label(day: LocalDate) = day.toJavaLocalDate().format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH))
    private fun header(text: String) = TimelineItem.DateHeader(text)
    private fun card(e: Event, isLast: Boolean, isPast: Boolean) = TimelineItem.EventCard(e, isLast, isPast)

    @Test
    fun groupsByLocalDayWithPastDaysBeforeTheUpcomingOnes() {
        val past = today.minus(DatePeriod(days = 3))
        val tomorrow = today.plus(DatePeriod(days = 1))
        val brunch = event("Brunch", at(past, 11))
        val breakfast = event("Breakfast", at(past, 8))
        val early = event("Early", at(today, 0))
        val late = event("Late", at(tomorrow, 23))
        val undated = event("Someday", null)
        val junk = event("Junk", "soon")

        val timeline = buildTimelineData(listOf(undated, late, brunch, junk, early, breakfast), zone)

        assertEquals(
            listOf(
                header(label(past)), card(breakfast, false, true), card(brunch, true, true),
                header("Today"), card(early, true, false),
                header(label(tomorrow)), card(late, true, false),
                header("No date"), card(undated, false, false), card(junk, true, false),
            ),
            timeline.items,
        )
        // Upcoming starts at today's header, although today's event has begun
        assertEquals(3, timeline.upcomingStartIndex)

        // With only past events the upcoming part starts after the end; with none at all, at 0
        assertEquals(3, buildTimelineData(listOf(brunch, breakfast), zone).upcomingStartIndex)
        assertEquals(TimelineData(emptyList(), 0), buildTimelineData(emptyList(), zone))
    }

    @Test
    fun liveUpdatesOfTheCircleAddReplaceAndRemoveEntries() = runBlocking {
        val walk = event("Walk", "2099-01-01")
        val swim = event("Swim", null)
        val events = mutableStateOf(listOf(walk, swim))
        val collector = EventsUpdateCollector(Circle("c1", "Walkers"), events)
        fun update(action: String, e: Event) = EventLiveUpdate(LiveUpdateKind.EVENT, action, e.circleId, e)

        collector.emit(update("update", walk.copy(title = "Long walk")))
        collector.emit(update("create", event("Ride", null)))
        collector.emit(update("create", event("Elsewhere", null, circleId = "c2")))
        assertEquals(listOf("Long walk", "Swim", "Ride"), events.value.map { it.title })

        collector.emit(update("delete", swim))
        assertEquals(listOf("Long walk", "Ride"), events.value.map { it.title })
    }
}
