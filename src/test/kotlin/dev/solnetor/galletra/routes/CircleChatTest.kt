/*
 * Drives the circle chat end to end through Compose UI actions, while direct HTTP calls to the
 * stub server act as the second member and read back what the server stored. Each test starts from
 * circleWithSecondMember, which signs the app's user in, creates the circle and usually lets the
 * other member join. groupReady then launches the app, opens the chat, waits for the group
 * artifacts the app publishes, and has the other member join and greet. token, aliceId and circle
 * are set by that first helper and read by every query helper, so those helpers only work after it
 * has run. Assertions pair what the screen shows with what the server holds, including ciphertexts
 * that the other member must decrypt.
 */
package dev.solnetor.galletra.routes

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import dev.solnetor.galletra.AppTest
import dev.solnetor.galletra.SecondMember
import dev.solnetor.galletra.service.OfflineCacheService
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.StubServer
import stubs.server.tokenFor

class CircleChatTest : AppTest() {
    /**
     * Holds the JWT the app saved at sign-in, so direct calls act as the same user as the app;
     * reading it before circleWithSecondMember runs throws UninitializedPropertyAccessException.
     */
    private lateinit var token: String
    private lateinit var aliceId: String
    private lateinit var circle: JsonObject
    /**
     * Read from circle on each access, so it follows whichever circle the last setup created.
     */
    private val circleId get() = circle.string("id")

    /**
     * alice (the app's user) in "Book club" and bob, a second member; with [after] his id sorts after hers, so she
     * coordinates the group (ids are random: a pair of names in the right order is picked).
     */
    private fun circleWithSecondMember(after: Boolean = true, join: Boolean = true): SecondMember {
        // Looks up the id of the user a fresh token for name belongs to; the ids are then compared
        // as strings.
        fun id(name: String) = call("GET", "/auth/me", StubServer.tokenFor(name)).jsonObject.string("id")
        // Keeps the first suffix from 1 to 64 whose string order of ids matches after. For
        // example, with after = true and alice1's id sorting above bob1's, the pair alice2/bob2 is
        // tried next. If no suffix fits, first throws NoSuchElementException.
        val n = (1..64).first { (id("alice$it") < id("bob$it")) == after }
        // Signs the app in as the chosen name, so the app's user and aliceId are the same user the
        // probe checked.
        aliceId = signedInAs("alice$n").jsonObject.string("id")
        token = settings.getString("jwt_token", "")
        // Created with the app user's token, so that user owns the circle; the response supplies
        // the id and joinCode read later.
        circle = call("POST", "/circles", token, """{"name":"Book club"}""").jsonObject
        // With join = false the member only exists, so a test can let them join at a chosen
        // moment; ::call gives them the same route to the server.
        return SecondMember("bob$n", ::call).also { if (join) it.joinCircle(circle.string("joinCode")) }
    }

    /**
     * Launches the app and opens the chat (the app sets up the group); the second member joins it and says hello,
     * which the open chat shows.
     */
    private fun groupReady(): SecondMember {
        val bob = circleWithSecondMember()
        launchApp()
        openChat()
        // Opening the chat makes the app publish its artifacts. Two of them mean both are out, and
        // only then can the other member join the group.
        compose.waitUntil(15_000) { artifacts().size >= 2 }
        // joinGroup reports success as a Boolean, which must be true before any message is sent.
        assertTrue(bob.joinGroup(circleId))
        bob.send(circleId, "Hello from bob")
        // Seeing the hello proves that the open chat decrypts live messages from the new member
        // before the test goes on.
        waitForText("Hello from bob")
        return bob
    }

    /** Launches the app and waits until its live socket is open at the stand-in, so no frame is missed. */
    private fun launchApp() {
        launch()
        // Reaches the server's private hub and its byUser map by reflection, because no route
        // reports open sockets.
        val hub = StubServer::class.java.getDeclaredField("hub").apply { isAccessible = true }.get(StubServer)
        val byUser = hub.javaClass.getDeclaredField("byUser").apply { isAccessible = true }
        // Polls inside synchronized(hub) until byUser has an entry for the app user's id or 15 s
        // pass.
        compose.waitUntil(15_000) { synchronized(hub) { (byUser.get(hub) as Map<*, *>).containsKey(aliceId) } }
    }

    /**
     * Throws NullPointerException when key is absent; a JSON null yields its literal text as
     * content.
     */
    private fun JsonObject.string(key: String) = this[key]!!.jsonPrimitive.content

    /**
     * Returns the MLS artifacts the server holds for this circle's conversation, in the order it
     * lists them.
     */
    private fun artifacts() = call("GET", "/mls/conversations/circle/$circleId/artifacts", token).jsonArray.map { it.jsonObject }

    /**
     * Returns the messages as the server stores them, which carry ciphertext rather than text.
     */
    private fun serverMessages() = call("GET", "/messages/circle/$circleId", token).jsonArray.map { it.jsonObject }

    private fun alicesMessages() = serverMessages().filter { it.string("senderId") == aliceId }

    /**
     * First waits for any earlier composer hint to go, so that a chat still closing cannot satisfy
     * the last wait. It then allows 30 s for the circle list to load.
     */
    private fun openChat() {
        compose.waitUntil(15_000) { !hasText("Type a message") }
        waitForText("Book club", 30_000).performClick()
        waitForText("Type a message")
    }

    private fun leaveChat() {
        // Several Back nodes can exist at once; the last one in the tree belongs to the topmost
        // screen.
        compose.onAllNodesWithContentDescription("Back").onLast().performClick()
        compose.waitUntil(15_000) { !hasText("Type a message") }
    }

    /** Types into the composer once it takes input: it is disabled while an empty chat (re)loads. */
    private fun type(text: String) {
        // Matches the text field next to Send, or next to Save edit while editing, so the same
        // helper serves new messages and edits.
        val composer = hasSetTextAction() and hasAnySibling(hasContentDescription("Send") or hasContentDescription("Save edit"))
        compose.waitUntil(15_000) { compose.onAllNodes(composer).fetchSemanticsNodes().isNotEmpty() }
        // Clears the field first, so an edit replaces the prefilled text rather than appending to
        // it.
        compose.onNode(composer).apply { performTextClearance(); performTextInput(text) }
    }

    private fun send(text: String) {
        type(text)
        // Send stays disabled for blank text, so waiting for it to be enabled avoids a tap that
        // does nothing.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Send") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * Gives the top edge in root coordinates; a smaller value sits higher on screen, which is how
     * message order is compared.
     */
    private fun top(text: String) = waitForText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Treats any node whose text is exactly 1 as the unread badge.
     */
    private fun badgeShown() = compose.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty()

    /**
     * startAt is now plus inDays days, written as an ISO instant; a negative count puts the event
     * in the past.
     */
    private fun newEvent(title: String, inDays: Long) = call("POST", "/events", token,
        """{"circleId":"$circleId","title":"$title","startAt":"${Instant.now().plus(inDays, DAYS)}"}""")

    @Test
    fun firstOpenSetsUpTheGroupAndShowsTheNewestPageDecrypted() {
        val bob = groupReady()
        // The first open publishes exactly a commit followed by a Welcome, and the app's user
        // sends both.
        assertEquals(listOf("commit", "welcome"), artifacts().map { it.string("artifactType") })
        assertTrue(artifacts().all { it.string("senderId") == aliceId })
        // Visits the join codes screen and the events screen from the chat and comes back each
        // time.
        compose.onNodeWithContentDescription("Share join code").performClick()
        waitForText("Join codes")
        compose.onAllNodesWithContentDescription("Back").onLast().performClick()
        compose.onAllNodesWithText("Book club").onLast().performClick() // the top bar opens the events
        waitForText("No events yet")
        compose.onAllNodesWithContentDescription("Back").onLast().performClick()
        compose.waitUntil(15_000) { !hasText("No events yet") }

        leaveChat()
        // Both messages are sent while the chat is closed, so they must come from the newest page
        // on reopening, with the older one above.
        bob.send(circleId, "first message")
        bob.send(circleId, "second message")
        openChat()
        assertTrue(top("first message") < top("second message"))
    }

    @Test
    fun reachingTheTopLoadsTheOlderPage() {
        val bob = groupReady()
        leaveChat()
        (1..45).forEach { bob.send(circleId, "msg %02d".format(it)) }
        openChat()
        waitForText("msg 45").assertIsDisplayed()
        // 46 messages exist with the hello, so msg 05 lies outside the first page.
        assertFalse(hasText("msg 05"))
        // The newest page holds msg 06..45; the top of the list brings in the five before it
        compose.waitUntil(15_000) {
            // Scrolls the last scrollable node, taken as the message list, to its first item on
            // every poll, because the older page loads only once the top is reached.
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(0)
            hasText("msg 01")
        }
    }

    @Test
    fun sendingEncryptsShowsTheMessageAndAFailedSendCanBeRetried() {
        val bob = groupReady()
        type("   ")
        // Three spaces count as empty, so Send stays disabled.
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()

        send("Hi bob")
        // Waits for one stored message from the app's user and for the pending label to clear.
        compose.waitUntil(15_000) { alicesMessages().size == 1 && !hasText("Sending") }
        val sent = alicesMessages().single()
        // Searches the stored record, as JSON text, for the plaintext.
        assertFalse(sent.toString().contains("Hi bob"))
        // The other member decrypting the ciphertext proves that it was encrypted for the group.
        assertEquals("Hi bob", bob.read(sent.string("mlsCiphertext")))

        // Out of the circle the send fails; back in, a tap on the failed message sends it again
        call("POST", "/circles/$circleId/leave", token)
        send("Second try")
        waitForText("Not sent")
        assertTrue(hasText("403"))
        // Rejoins with the same join code, after which a retry can succeed.
        call("POST", "/circles/join", token, """{"joinCode":"${circle.string("joinCode")}"}""")
        waitForText("Second try").performClick()
        compose.waitUntil(15_000) { alicesMessages().size == 2 && !hasText("Not sent") }
        assertEquals("Second try", bob.read(alicesMessages().last().string("mlsCiphertext")))
    }

    @Test
    fun messagesAndGroupUpdatesArriveLive() {
        // alice is alone in the chat when bob joins and founds the group with her device in it
        val bob = circleWithSecondMember(after = false, join = false)
        launchApp()
        openChat()
        // Polls until the app has published a key package, which the other member needs in order
        // to add the app's device.
        compose.waitUntil(15_000) { call("GET", "/mls/key-packages/$aliceId", token).jsonArray.isNotEmpty() }
        val keyPackage = call("GET", "/mls/key-packages/$aliceId", token).jsonArray[0].jsonObject.string("keyPackage")
        bob.joinCircle(circle.string("joinCode"))
        // foundGroup returns the publishing step without running it, so a message can be sealed
        // that the app cannot read yet.
        val publish = bob.foundGroup(circleId, keyPackage)
        bob.send(circleId, "sealed before you joined")
        // An undecryptable message shows as a placeholder rather than being dropped.
        waitForText("Encrypted message")

        // Once the commit and Welcome are out, they arrive live and the app joins and reads the message
        publish()
        waitForText("sealed before you joined")
        assertFalse(hasText("Encrypted message"))
        (1..15).forEach { bob.send(circleId, "live $it") }
        waitForText("live 15").assertIsDisplayed()
        send("thanks")
        compose.waitUntil(15_000) { alicesMessages().size == 1 && !hasText("Sending") }
        assertEquals("thanks", bob.read(alicesMessages().single().string("mlsCiphertext")))
    }

    @Test
    fun ownMessagesCanBeEditedAndDeletedFromTheLongPressMenu() {
        val bob = groupReady()
        send("Typo herre")
        compose.waitUntil(15_000) { alicesMessages().size == 1 && !hasText("Sending") }

        waitForText("Hello from bob").performTouchInput { longClick() }
        waitForText("Copy")
        // The menu on another member's message offers Copy but neither Edit nor Delete.
        assertFalse(hasText("Edit") || hasText("Delete"))
        compose.onAllNodesWithText("Copy")[0].performClick()
        // The first clipboard item must hold the copied text exactly.
        assertEquals("Hello from bob", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        waitForText("Typo herre").performTouchInput { longClick() }
        waitForText("Edit").performClick()
        type("Typo here")
        compose.onNodeWithContentDescription("Save edit").performClick()
        // Polls by decrypting what the server stores, so the edit must reach the server
        // re-encrypted.
        compose.waitUntil(15_000) { bob.read(alicesMessages().single().string("mlsCiphertext")) == "Typo here" }
        waitForText("Typo here").performTouchInput { longClick() }
        waitForText("Delete").performClick()
        waitForText("This message was deleted")
        // The deleted message keeps its record, but its stored ciphertext becomes empty.
        assertEquals("", alicesMessages().single().string("mlsCiphertext"))
    }

    @Test
    fun theEventsBarShowsTheNextEventsAndOpensTheEventsScreen() {
        circleWithSecondMember()
        // Five events: one a week ago and four at 1, 2, 3 and 4 days ahead.
        newEvent("Last week's quiz", -7)
        newEvent("Cinema", 3)
        newEvent("Board games", 1)
        newEvent("Picnic", 2)
        newEvent("Hike", 4)
        launch()
        openChat()
        // Collapsed, the bar shows only the nearest upcoming event.
        waitForText("Board games")
        assertFalse(hasText("Picnic"))
        compose.onNodeWithContentDescription("Expand").performClick()
        waitForText("Cinema")
        // Expanded, it lists the next three upcoming events in start order; the fourth and the
        // past one stay out.
        assertTrue(top("Board games") < top("Picnic") && top("Picnic") < top("Cinema"))
        assertFalse(hasText("Hike") || hasText("quiz"))
        // The offline cache keeps all five events, past ones included, though the bar shows three.
        assertEquals(5, OfflineCacheService(settings).getCachedEvents(circleId).size)
        compose.onNodeWithContentDescription("Collapse").performClick()
        compose.waitUntil(5_000) { !hasText("Picnic") }

        waitForText("Board games").performClick()
        // Tapping an event in the bar opens the events screen, which lists the fourth event too.
        waitForText("Hike")
    }

    @Test
    fun theOpenChatCountsAsReadAndLeavingItDoesNot() {
        val bob = groupReady() // his hello arrives while the chat is shown
        leaveChat()
        // The hello arrived while the chat was shown, so leaving shows no unread badge.
        assertFalse(badgeShown())
        bob.send(circleId, "seen later")
        // A message that arrives with the chat closed counts as unread.
        compose.waitUntil(15_000) { badgeShown() }
    }
}
