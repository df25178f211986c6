/*
 * Drives the circle events screens end to end through Compose: listing, the offline cache,
 * creating, editing, deleting, attendance and the maps link. Before each test the JVM default zone
 * becomes Asia/Kolkata, and the app's user is signed in with one circle created over HTTP.
 * postEvent, bobJoins and the other direct calls act on the server as another device would, and
 * serverEvents reads back what it stored. Assertions pair the local times shown on screen with the
 * stored UTC values, so any slip between the two fails both ways.
 */
package dev.solnetor.galletra.routes.events

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.solnetor.galletra.AppTest
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone as JavaTimeZone
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import stubs.server.tokenFor

class EventsTest : AppTest() {
    /**
     * Captured per test instance, before zone() changes the default.
     */
    private val savedZone = JavaTimeZone.getDefault()
    private lateinit var alice: String
    private lateinit var aliceId: String
    private lateinit var circle: JsonObject
    /**
     * Read from circle on each access, so it is valid only after aliceWithCircle has run.
     */
    private val circleId get() = circle.str("id")

    // Half an hour off UTC, so a mix-up of local time and UTC shows in every date
    @Before fun zone() = JavaTimeZone.setDefault(JavaTimeZone.getTimeZone("Asia/Kolkata"))
    /**
     * Restores the zone saved when the instance was built, so later tests see the JVM's own
     * default.
     */
    @After fun restoreZone() = JavaTimeZone.setDefault(savedZone)

    /**
     * JUnit 4 does not fix the order of this method against zone(), and neither one depends on the
     * other.
     */
    @Before
    fun aliceWithCircle() {
        // Signing in through the app leaves the app holding this user's session; the response
        // supplies the id.
        aliceId = signedInAs("alice").str("id")
        // A token for the same user, used for the direct calls.
        alice = StubServer.tokenFor("alice")
        circle = call("POST", "/circles", alice, """{"name":"Walkers"}""").jsonObject
    }

    /**
     * Throws when the element is not an object or when key is missing.
     */
    private fun JsonElement.str(key: String) = jsonObject[key]!!.jsonPrimitive.content
    /**
     * Keeps the array order, because the attendance checks compare whole lists.
     */
    private fun JsonObject.ids(key: String) = this[key]!!.jsonArray.map { it.jsonPrimitive.content }
    /**
     * Wraps the value in quotes, or gives the literal null, so that missing optional fields are
     * sent as JSON null.
     */
    private fun String?.json() = this?.let { "\"$it\"" } ?: "null"

    /**
     * Posts as the app's user unless another token is given, and returns the new event's id.
     */
    private fun postEvent(title: String, date: String?, location: String? = null, description: String? = null, token: String = alice) =
        call(
            "POST", "/events", token,
            """{"circleId":"$circleId","title":"$title","description":${description.json()},"location":${location.json()},"startAt":${date.json()}}""",
        ).str("id")

    private fun serverEvents() = call("GET", "/events?circleId=$circleId", alice).jsonArray.map { it.jsonObject }

    /** Signs bob in and lets him join the circle; returns his token. */
    private fun bobJoins(): String =
        StubServer.tokenFor("bob").also { call("POST", "/circles/join", it, """{"joinCode":"${circle.str("joinCode")}"}""") }

    /**
     * Joins again with the circle's own code, which the failure tests use to recover after a
     * leave.
     */
    private fun aliceRejoins() = call("POST", "/circles/join", alice, """{"joinCode":"${circle.str("joinCode")}"}""")

    /**
     * Waits for the circle name first, so the Events tap lands on a loaded home screen.
     */
    private fun openEvents() {
        launch()
        waitForText("Walkers")
        compose.onNodeWithContentDescription("Events").performClick()
    }

    private fun openEvent(title: String) {
        openEvents()
        waitForText(title).performClick()
        // Your status appears only on the detail screen, so it marks that the event has opened.
        waitForText("Your status")
    }

    /**
     * Matches only nodes with the Button role, so a date shown elsewhere as plain text does not
     * count.
     */
    private fun button(text: String) = withText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    /**
     * Finds an input field by the label text merged into it.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and withText(label))

    /** The text of the one node whose text matches [regex]. */
    private fun textMatching(regex: String): String =
        compose.onNode(SemanticsMatcher("text ~ $regex") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex(regex).matches(it.text) } })
            .fetchSemanticsNode().config[SemanticsProperties.Text].first { Regex(regex).matches(it.text) }.text

    @Test
    fun listsTheCirclesEventsAsATimelineAndFollowsLiveUpdates() {
        postEvent("Old walk", "2020-01-05T10:00:00Z")
        postEvent("Ridge walk", "2099-06-01T09:00:00Z", "Harbour Road")
        openEvents()

        waitForText("Ridge walk")
        // 09:00 UTC shows as 14:30, since Kolkata is five and a half hours ahead.
        assertTrue(hasText("1 June 2099") && hasText("14:30") && hasText("Harbour Road") && hasText("Upcoming"))
        // The fetched list is cached in settings under cache_events_ plus the circle id.
        assertTrue(settings.getString("cache_events_$circleId", "").contains("Ridge walk"))
        // The list opens at the upcoming events; past ones sit above the divider
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(withText("Upcoming"))).performScrollToNode(withText("Old walk"))
        assertTrue(hasText("5 January 2020"))

        // Another device adds and removes an event: the list follows the live updates
        val id = postEvent("Lake walk", "2099-07-01T09:00:00Z")
        waitForText("Lake walk")
        call("DELETE", "/events/$id", alice)
        compose.waitUntil(15_000) { !hasText("Lake walk") }
    }

    @Test
    fun withoutTheServerTheCachedTimelineShows() {
        // Seeds the caches the app reads when offline: the circle list and this circle's events.
        settings.putString("cache_circles", """[{"id":"$circleId","name":"Walkers"}]""")
        settings.putString(
            "cache_events_$circleId",
            """[{"id":"e1","circleId":"$circleId","creatorId":"$aliceId","title":"Cached walk","date":"2099-06-01T09:00:00Z"}]""",
        )
        settings.putString("debug_base_url", "http://127.0.0.1:1") // nothing listens there
        openEvents()
        // The load error and the cached events must show together.
        waitForText("Could not load events.")
        assertTrue(hasText("Cached walk") && hasText("1 June 2099"))
    }

    @Test
    fun createsAnEventAtTheChosenLocalDateAndTime() {
        openEvents()
        waitForText("No events yet")
        compose.onNodeWithContentDescription("Create event").performClick()
        field("Title").performTextInput("Picnic")
        // A description of only blanks must be stored as JSON null.
        field("Description").performTextInput("   ")
        field("Location").performTextInput(" Harbour Road ")
        // The pickers open at today and now; their OK takes those values
        compose.onNodeWithText("Date").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Time").performClick()
        compose.onNodeWithText("OK").performClick()
        // Reads back the date and time the form shows, whatever today and now are, to build the
        // expected instant.
        val day = LocalDate.parse(textMatching("\\d+ [A-Z][a-z]+ \\d{4}"), DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH))
        val time = LocalTime.parse(textMatching("\\d\\d:\\d\\d"))
        compose.onNodeWithText("Create event").performClick()

        // The form closes and the new event shows in the list
        compose.waitUntil(15_000) { !hasText("New event") && hasText("Picnic") }
        assertTrue(hasText("Harbour Road"))
        val created = serverEvents().single()
        assertEquals(JsonNull, created["description"])
        // Shown local values taken in Kolkata must equal the stored instant; for example, 14:30
        // shown means 09:00 UTC stored.
        assertEquals(ZonedDateTime.of(day, time, ZoneId.of("Asia/Kolkata")).toInstant(), java.time.Instant.parse(created.str("date")))
    }

    @Test
    fun aFailedCreateShowsAnErrorAndTheFormStaysUsable() {
        bobJoins()
        openEvents()
        waitForText("No events yet")
        compose.onNodeWithContentDescription("Create event").performClick()
        field("Title").performTextInput("Picnic")
        // Alice has left the circle on another device: the server refuses the event
        call("POST", "/circles/$circleId/leave", alice)
        compose.onNodeWithText("Create event").performClick()
        waitForText("Could not create event. Please try again.")
        // The button is enabled again after the failure, so the same form can retry.
        compose.onNodeWithText("Create event").assertIsEnabled()

        // Back in the circle, the same form creates the event
        aliceRejoins()
        compose.onNodeWithText("Create event").performClick()
        compose.waitUntil(15_000) { !hasText("New event") && hasText("Picnic") }
        assertEquals("Picnic", serverEvents().single().str("title"))
    }

    @Test
    fun showsAnEventWithItsAttendeesNamedFromCacheAndServer() {
        val bob = bobJoins()
        val bobId = call("GET", "/auth/me", bob).str("id")
        // Created with the second member's token, which makes that member the creator and not the
        // app's user.
        val id = postEvent("Ridge walk", "2099-06-01T09:00:00Z", "Harbour Road", "Bring water", token = bob)
        // Declining puts the app's user on the list of those not coming, shown by name.
        call("POST", "/events/$id/decline", alice)
        // Bob's name comes from the cache, alice's from GET /users/{id}
        settings.putString("cache_users", """{"$bobId":{"id":"$bobId","username":"Bobby"}}""")
        openEvent("Ridge walk")

        // The date and time label, the circle name after a bullet, the description and the
        // location heading.
        assertTrue(hasText("1 June 2099, 14:30 • Walkers") && hasText("Bring water") && hasText("Where?"))
        // Waits for the app user's name, which comes from a server lookup after the screen opens.
        waitForText("alice")
        assertTrue(hasText("Bobby") && hasText("Who's coming"))
        // Only the creator may edit or delete
        assertFalse(hasText("Delete Event"))
        // No Edit icon at all, because the viewer did not create the event.
        compose.onAllNodesWithContentDescription("Edit").assertCountEquals(0)
    }

    /**
     * Attendance chips are the selectable nodes carrying the label.
     */
    private fun chip(label: String) = compose.onNode(withText(label) and isSelectable())

    /** Taps [tap], waits until [selected] is the chosen chip and the chips take taps again, then checks the server's lists. */
    private fun attend(tap: String, selected: String, eventId: String, going: List<String>, declined: List<String>) {
        chip(tap).performClick()
        // Waits for the expected chip to be selected and enabled again, because the chips are
        // disabled while a change is in flight. Checking the server before that could see the old
        // lists.
        compose.waitUntil(10_000) {
            val node = chip(selected).fetchSemanticsNode().config
            node.getOrNull(SemanticsProperties.Selected) == true && SemanticsProperties.Disabled !in node
        }
        val event = serverEvents().single { it.str("id") == eventId }
        // Maybe leaves the user on neither list.
        assertEquals(going, event.ids("attendees"))
        assertEquals(declined, event.ids("nonAttendees"))
    }

    @Test
    fun attendanceChipsMoveTheUserBetweenTheLists() {
        val id = postEvent("Ridge walk", "2099-06-01T09:00:00Z")
        openEvent("Ridge walk")
        // The creator starts as going
        attend("Can't go", "Can't go", id, going = listOf(), declined = listOf(aliceId))
        attend("Going", "Going", id, going = listOf(aliceId), declined = listOf())
        // Tapping Going while it is already chosen falls back to Maybe, which takes the user off
        // both lists.
        attend("Going", "Maybe", id, going = listOf(), declined = listOf())
        attend("Can't go", "Can't go", id, going = listOf(), declined = listOf(aliceId))
        attend("Maybe", "Maybe", id, going = listOf(), declined = listOf())
        attend("Going", "Going", id, going = listOf(aliceId), declined = listOf())
        attend("Maybe", "Maybe", id, going = listOf(), declined = listOf())
    }

    @Test
    fun editsAnEventAndTheDetailShowsTheNewValues() {
        val id = postEvent("Ridge walk", "2099-06-01T09:00:00Z", "Harbour Road", "Bring water")
        openEvent("Ridge walk")
        compose.onNodeWithContentDescription("Edit").performClick()

        // The form opens filled, the date and time read back in local time
        waitForText("Save changes")
        // The date and time buttons read back in local time: 09:00 UTC shows as 14:30.
        compose.onNode(button("1 June 2099")).assertExists()
        compose.onNode(button("14:30")).assertExists()
        field("Title").performTextReplacement("Ridge hike")
        // A cleared location is stored as JSON null, and the Where? heading disappears.
        field("Location").performTextClearance()
        compose.onNodeWithText("Save changes").performClick()

        compose.waitUntil(15_000) { !hasText("Save changes") && !hasText("Harbour Road") }
        assertTrue(hasText("Ridge hike") && hasText("1 June 2099, 14:30 • Walkers") && hasText("Bring water"))
        assertFalse(hasText("Ridge walk") || hasText("Where?"))
        val saved = serverEvents().single()
        // Saving without touching the pickers keeps the stored instant unchanged.
        assertEquals("2099-06-01T09:00:00Z", saved.str("date"))
        assertEquals(JsonNull, saved["location"])

        // The detail shown with the saved event still follows live changes to it
        call("PUT", "/events/$id", alice, """{"title":"Ridge hike","description":"Bring snacks"}""")
        waitForText("Bring snacks")
    }

    @Test
    fun deletesAnEventAfterConfirmation() {
        postEvent("Ridge walk", "2099-06-01T09:00:00Z")
        openEvent("Ridge walk")
        waitForText("Delete Event").performClick()
        // The detail's button opens a confirmation dialog before anything is deleted.
        waitForText("Delete event")
        compose.onNodeWithText("Delete").performClick()

        // Back on the list, which no longer holds the event
        waitForText("No events yet")
        compose.onNodeWithContentDescription("Create event").assertExists()
        assertTrue(serverEvents().isEmpty())
    }

    @Test
    fun aFailedDeleteKeepsTheScreenAndALiveDeleteClosesIt() {
        bobJoins()
        val id = postEvent("Ridge walk", "2099-06-01T09:00:00Z")
        openEvent("Ridge walk")
        // Another device renames the event: the open screen and its confirm dialog follow
        call("PUT", "/events/$id", alice, """{"title":"Ridge hike"}""")
        // Waits for the old title to vanish everywhere, so the delete dialog will quote the new
        // one.
        compose.waitUntil(15_000) { hasText("Ridge hike") && !hasText("Ridge walk") }
        // Alice has left the circle on another device: the server refuses the delete
        call("POST", "/circles/$circleId/leave", alice)
        waitForText("Delete Event").performClick()
        // The dialog quotes the event's current title.
        waitForText("\"Ridge hike\" cannot be restored")
        compose.onNodeWithText("Delete").performClick()
        waitForText("Could not delete event. Please try again.")
        // After the failed delete the detail screen stays open.
        assertTrue(hasText("Your status"))

        // Back in the circle, another device deletes it: the detail screen closes
        aliceRejoins()
        call("DELETE", "/events/$id", alice)
        // A delete from another device closes the open detail and returns to the now empty list.
        compose.waitUntil(15_000) { !hasText("Your status") }
        waitForText("No events yet")
    }

    @Test
    fun theLocationOpensInTheMapsApp() {
        postEvent("Ridge walk", "2099-06-01T09:00:00Z", "Harbour Road")
        openEvent("Ridge walk")
        compose.onNodeWithContentDescription("Open in maps").performClick()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The location goes URL-encoded into the query, with the space written as %20.
        assertEquals("https://www.google.com/maps/search/?api=1&query=Harbour%20Road", intent.dataString)
    }
}
