package dev.solnetor.galletra

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.FirebaseApp
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.navigation.NavigationStack
import dev.solnetor.galletra.routes.HomeTabContent
import dev.solnetor.galletra.service.CircleService
import dev.solnetor.galletra.service.CircleUnreadService
import dev.solnetor.galletra.service.EventService
import dev.solnetor.galletra.service.OfflineCacheService
import dev.solnetor.galletra.service.UserService
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import stubs.server.tokenFor

class HomeTest : AppTest() {
    /**
     * The !! throws a NullPointerException if the backend's JSON lacks the field.
     */
    private val JsonObject.id get() = this["id"]!!.jsonPrimitive.content
    private val JsonObject.joinCode get() = this["joinCode"]!!.jsonPrimitive.content

    private fun token() = settings.getString("jwt_token", "")
    private fun newCircle(token: String, name: String) = call("POST", "/circles", token, """{"name":"$name"}""").jsonObject
    private fun join(token: String, circle: JsonObject) = call("POST", "/circles/join", token, """{"joinCode":"${circle.joinCode}"}""")
    /**
     * Asks the backend, not the UI, which circles the stored session's user belongs to.
     */
    private fun myCircleNames() = call("GET", "/circles", token()).jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
    /**
     * Reads the cache through the same settings the app writes it to, so it shows what the app
     * persisted.
     */
    private fun cachedCircles() = OfflineCacheService(settings).getCachedCircles()
    /**
     * Matches whole texts only, so for example "2" counts a badge but not "2 members", and "Chess"
     * counts only nodes whose entire text is that name.
     */
    private fun exactCount(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size
    private fun waitGone(text: String) = compose.waitUntil(15_000) { !hasText(text) }
    private fun waitForDescription(description: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * hasText here matches the parent's text in full. Picking the Leave circle node whose direct
     * parent has exactly the circle's name keeps the click on that circle's row when several rows
     * are shown.
     */
    private fun leaveButtonOf(circle: String) = compose.onNode(hasContentDescription("Leave circle") and hasParent(withText(circle)))

    /** Waits until the app's live socket for [userId] is open at the stand-in, so no frame is missed. */
    private fun waitForLiveSocket(userId: String) {
        val hub = StubServer::class.java.getDeclaredField("hub").apply { isAccessible = true }.get(StubServer)
        val byUser = hub.javaClass.getDeclaredField("byUser").apply { isAccessible = true }
        // The map is read under the hub's monitor and polled until an entry for userId appears.
        compose.waitUntil(15_000) { synchronized(hub) { (byUser.get(hub) as Map<*, *>).containsKey(userId) } }
    }

    @Test
    fun aRejectedSignInTokenKeepsTheLoginScreen() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("galletra://auth?token=not-a-session")))
        waitForText("Sign-in failed. Please try again.")
        assertTrue(hasText("Sign in with Google"))
        assertFalse(settings.getBoolean("isLoggedIn", false))
        // No token or login flag may remain after the failed exchange.
        assertNull(settings.getStringOrNull("jwt_token"))
    }

    @Test
    fun aStoredSessionResumesOnTheTabsAndStartsTheSessionWork() {
        val me = signedInAs("alice").jsonObject
        // The cached user's name is swapped to "stale", so that seeing "alice" again below proves
        // the app refetched the user at start.
        settings.putString("user_json", me.toString().replace("\"alice\"", "\"stale\""))
        launch()
        waitForText("Circles")
        assertFalse(hasText("Sign in with Google"))
        // init() refreshed the cached user; the live socket and the key package registration ran
        compose.waitUntil(15_000) { settings.getString("user_json", "").contains("\"alice\"") }
        // Waiting for the socket proves that the live connection was opened for the resumed
        // session.
        waitForLiveSocket(me.id)
        // Polls the backend until a key package for this user is published, which shows the
        // registration ran without UI interaction.
        compose.waitUntil(15_000) { call("GET", "/mls/key-packages/${me.id}", token()).jsonArray.isNotEmpty() }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h640dp-xhdpi") // wider, a dialog holding a text field never idles (robolectric#8460)
    fun applyingAnotherBackendSignsOutToTheLoginOfThatBackend() {
        // Logout clears the push token; Robolectric does not run the manifest's FirebaseInitProvider
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        signedInAs("alice")
        launch()
        waitForText("Circles")
        compose.onNodeWithText("API").performClick()
        waitForText("Backend endpoint")
        val other = "http://localhost:$port"
        compose.onNodeWithText("https://").performTextInput(other)
        compose.onNodeWithText("Apply").performClick()

        // After Apply, the app returns to the login screen, and clicking sign-in shows which
        // backend it now targets.
        waitForText("Sign in with Google").performClick()
        assertEquals(other, settings.getStringOrNull("debug_base_url"))
        assertFalse(settings.getBoolean("isLoggedIn", false))
        // nextStartedActivity takes the browser intent the click just fired, and its URL must be
        // built from the new backend.
        assertEquals("$other/auth/google/login", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun homeListsMyCirclesAndOpensTheirEventsAndChat() {
        signedInAs("alice")
        // Another user joins before launch, so the first list load already shows two members.
        join(StubServer.tokenFor("bob"), newCircle(token(), "Book club"))
        launch()
        waitForText("Book club")
        assertTrue(hasText("2 members"))

        compose.onNodeWithContentDescription("Events").performClick()
        waitForDescription("Create event")
        compose.onNodeWithContentDescription("Back").performClick()
        // Waits until the events screen's action is gone, which confirms Back really popped it.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Create event").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Book club").performClick()
        // The share button only exists on the chat screen, so it marks that tapping the row opened
        // the chat.
        waitForDescription("Share join code")
    }

    @Test
    fun liveCircleUpdatesUpsertAndDeleteInListAndCache() {
        val me = signedInAs("alice").jsonObject
        launch()
        waitForText("No circles yet")
        // The socket must be open before the next backend changes, or their update frames would go
        // to no one.
        waitForLiveSocket(me.id)

        // Alice on another device creates a circle, bob joins it, then it is deleted
        val chess = newCircle(StubServer.tokenFor("alice"), "Chess")
        // The same user creates the circle as another client, so it can only reach this screen by
        // a live update: "1 member".
        waitForText("1 member")
        join(StubServer.tokenFor("bob"), chess)
        waitForText("2 members")
        // The join is an update to the existing row, so the name still appears exactly once.
        assertEquals(1, exactCount("Chess"))
        // The live update also rewrote the offline cache with the new member count.
        assertEquals(2, cachedCircles().single().memberCount)

        // The delete uses the app's stored token, and the push that follows must remove the row
        // and the cache entry.
        call("DELETE", "/circles/${chess.id}", token())
        waitGone("Chess")
        assertEquals(emptyList<Circle>(), cachedCircles())
    }

    @Test
    fun offlineHomeKeepsTheCachedListAndReportsAFailedCreate() {
        signedInAs("alice")
        OfflineCacheService(settings).cacheCircles(listOf(Circle(id = "c1", name = "Cached circle", memberCount = 3)))
        // The cache is seeded first, then the backend URL is replaced so that the app's backend
        // calls fail, as the assertions below expect.
        settings.putString("debug_base_url", "http://127.0.0.1:1")
        launch()
        waitForText("Cached circle")

        compose.onNodeWithText("Circle name").performTextInput("Hikers")
        compose.onNodeWithText("Create").performClick()
        waitForText("Could not create circle. Please try again.")
        assertTrue(hasText("Cached circle") && hasText("3 members"))
        // The failed create must neither add a row nor rewrite the cache.
        assertEquals(listOf("Cached circle"), cachedCircles().map { it.name })
    }

    @Test
    fun creatingACircleAddsItToTheList() {
        signedInAs("alice")
        launch()
        waitForText("No circles yet")
        compose.onNodeWithText("Circle name").performTextInput("Hikers")
        compose.onNodeWithText("Create").performClick()
        waitForText("1 member")
        // An exact count of 1 shows the created circle was added once.
        assertEquals(1, exactCount("Hikers"))
        // Checks the backend too, so the row is not only a local one.
        assertEquals(listOf("Hikers"), myCircleNames())
    }

    @Test
    fun joiningWithAWrongCodeFailsAndWithTheRightCodeAddsTheCircle() {
        signedInAs("alice")
        // Another user owns this circle, so the signed-in user starts with an empty list.
        val chess = newCircle(StubServer.tokenFor("bob"), "Chess")
        launch()
        waitForText("No circles yet")

        // No join code holds O or 1
        compose.onNodeWithText("Join code").performTextInput("WRONG1")
        compose.onNodeWithText("Join").performClick()
        waitForText("Could not join circle. Please check the code and try again.")

        // Replaces the wrong code rather than appending to it, which performTextInput would do.
        compose.onNodeWithText("Join code").performTextReplacement(chess.joinCode)
        compose.onNodeWithText("Join").performClick()
        waitForText("2 members")
        assertTrue(hasText("Chess"))
        assertEquals(listOf("Chess"), myCircleNames())
    }

    @Test
    fun leavingACircleRemovesItAtOnce() {
        signedInAs("alice")
        // The signed-in user joins another user's circle, so leaving removes only this user's
        // membership.
        join(token(), newCircle(StubServer.tokenFor("bob"), "Chess"))
        launch()
        waitForText("Chess")

        leaveButtonOf("Chess").performClick()
        waitGone("Chess")
        assertEquals(emptyList<String>(), myCircleNames())
        // Both the backend membership and the offline cache are emptied.
        assertEquals(emptyList<Circle>(), cachedCircles())
    }

    @Test
    fun onlyLeavingRefreshesTheLiveConnection() {
        signedInAs("alice")
        val chess = newCircle(StubServer.tokenFor("bob"), "Chess")
        // Outside MainActivity, the config and the shared HTTP client are set up by hand from the
        // seeded settings before the services are built.
        Config.init(settings)
        val client = createHttpClient(settings)
        var refreshes = 0
        // This host is not tracked by closeActivities, so the test tears it down itself at the
        // end.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        host.get().setContent {
            HomeTabContent(
                NavigationStack(HomeRoute.Main), CircleService(client), CircleUnreadService(), MutableSharedFlow(),
                EventService(client), UserService(client), OfflineCacheService(settings),
            ) { refreshes++ }
        }
        waitForText("No circles yet")
        compose.onNodeWithText("Circle name").performTextInput("Hikers")
        compose.onNodeWithText("Create").performClick()
        waitForText("1 member")
        compose.onNodeWithText("Join code").performTextInput(chess.joinCode)
        compose.onNodeWithText("Join").performClick()
        waitForText("2 members")
        // Creating and joining have both finished and the callback has still not fired.
        assertEquals(0, refreshes)

        leaveButtonOf("Chess").performClick()
        // A single leave fires the callback exactly once.
        compose.waitUntil(15_000) { refreshes == 1 }
        waitGone("Chess")
        host.pause().stop().destroy()
    }

    @Test
    fun theChatsShareButtonOpensTheJoinCodes() {
        signedInAs("alice")
        val code = newCircle(token(), "Chess").joinCode
        launch()
        waitForText("Chess").performClick()
        waitForDescription("Share join code")
        compose.onNodeWithContentDescription("Share join code").performClick()
        waitForText(code)
        // Exactly one join code is active before any new one is created.
        assertEquals(1, exactCount("Active"))

        compose.onNodeWithContentDescription("Create join code").performClick()
        // Creating a code adds a second active entry.
        compose.waitUntil(15_000) { exactCount("Active") == 2 }

        // The session is gone at the stand-in, so the next call fails
        StubServer.reset()
        // With the session gone, this create must surface its error message.
        compose.onNodeWithContentDescription("Create join code").performClick()
        waitForText("Could not create join code. Please try again.")

        // While the join-code screen sits over the chat, more than one node is labelled Back; the
        // test clicks the last one in the tree.
        compose.onAllNodesWithContentDescription("Back").onLast().performClick()
        waitGone("Join codes")
        // The circle's name is still on screen after the join codes close.
        assertTrue(hasText("Chess"))
    }

    @Test
    fun unreadMessagesShowAsABadgeUntilTheChatIsOpened() {
        val me = signedInAs("alice").jsonObject
        val bob = StubServer.tokenFor("bob")
        val chess = newCircle(token(), "Chess")
        join(bob, chess)
        // The other user posts an opaque ciphertext, and the app cannot decrypt it.
        val post = { call("POST", "/messages/circle/${chess.id}", bob, """{"mlsCiphertext":"bm90IG1scw=="}""") }
        launch()
        waitForText("Chess")
        waitForLiveSocket(me.id)

        post()
        post()
        // An exact match on "2" finds the badge alone, not "2 members", after the two posts.
        compose.waitUntil(15_000) { exactCount("2") == 1 }

        // Opening the chat clears the count, and a message while it is open does not count
        compose.onNodeWithText("Chess").performClick()
        compose.waitUntil(15_000) { exactCount("2") == 0 }
        post()
        // The open chat shows the undecryptable post under this placeholder.
        waitForText("Encrypted message")
        compose.onNodeWithContentDescription("Back").performClick()
        waitGone("Encrypted message")
        // No badge of 1 appears, so the post that arrived while the chat was open was not counted.
        assertEquals(0, exactCount("1"))
    }
}
