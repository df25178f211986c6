/*
 * Checks the event date helpers under a fixed default zone. The JVM default is set to
 * Europe/Berlin before each test and restored after it, so results that depend on the local zone
 * do not vary by machine. The tests cover parsing a UTC string into a local date and time,
 * converting it back, labels for date-only and unparseable input, and date keys in the default or
 * a given zone.
 */
package dev.solnetor.galletra.routes.events

import java.util.TimeZone as JavaTimeZone
import kotlinx.datetime.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class EventDateHelpersTest {
    /**
     * Captured when JUnit builds the instance, before zone() runs, so restore puts back the zone
     * the JVM had.
     */
    private val saved = JavaTimeZone.getDefault()

    @Before fun zone() = JavaTimeZone.setDefault(JavaTimeZone.getTimeZone("Europe/Berlin"))
    @After fun restore() = JavaTimeZone.setDefault(saved)

    @Test
    fun selectionRoundTripsThroughTheLocalZone() {
        // 23:30 UTC is 00:30 the next day in Berlin (UTC+1 in winter)
        val selection = parseEventDateTimeSelection("2024-03-09T23:30:00Z")!!
        assertEquals(0, selection.hour)
        assertEquals(30, selection.minute)
        assertEquals("10 March 2024", dateMillisToDisplayLabel(selection.dateMillisUtc))
        // Converting back from the Berlin date and 00:30 must reproduce the UTC input exactly.
        assertEquals("2024-03-09T23:30:00Z", buildUtcDateTimeString(selection.dateMillisUtc, selection.hour, selection.minute))
    }

    @Test
    fun dateOnlyValuesAreMidnightUtcAndJunkIsKept() {
        assertEquals("1 May 2024, 00:00 UTC", dateTimeStringToDisplayLabel("2024-05-01"))
        assertEquals("soon", dateTimeStringToDisplayLabel("soon"))
        assertNull(parseEventDateTimeSelection("soon"))
        assertNull(parseEventDateTimeSelection(""))
    }

    @Test
    fun localDateKeyUsesTheGivenZone() {
        assertEquals("2024-03-10", eventLocalDateKey("2024-03-09T23:30:00Z"))
        assertEquals("2024-03-09", eventLocalDateKey("2024-03-09T23:30:00Z", TimeZone.UTC))
        // 08:05 UTC shows as 09:05, because Berlin is one hour ahead in winter.
        assertEquals("09:05", timeStringToLocalDisplayLabel("2024-01-01T08:05:00Z"))
    }
}
