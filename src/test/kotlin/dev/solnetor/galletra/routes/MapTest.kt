package dev.solnetor.galletra.routes

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import dev.solnetor.galletra.AppTest
import dev.solnetor.galletra.MainActivity
import dev.solnetor.galletra.live.LiveUpdateKind
import dev.solnetor.galletra.live.LocationLiveUpdate
import dev.solnetor.galletra.location.LocationForegroundService
import dev.solnetor.galletra.model.UserLocation
import dev.solnetor.galletra.push.GalletraFirebaseMessagingService
import dev.solnetor.galletra.push.LocationSharePromptState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.map.StandInMap
import org.maplibre.compose.sources.GeoJsonData
import org.maplibre.compose.sources.GeoJsonSource
import org.maplibre.compose.util.ClickResult
import org.maplibre.spatialk.geojson.Feature
import org.maplibre.spatialk.geojson.FeatureCollection
import org.maplibre.spatialk.geojson.Point
import org.maplibre.spatialk.geojson.Position
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import stubs.server.tokenFor

class MapTest : AppTest() {
    private lateinit var aliceToken: String
    private lateinit var aliceId: String

    /** Signs alice in and puts her in one circle with [others]; returns their tokens by name. */
    private fun aliceInCircleWith(vararg others: String): Map<String, String> {
        aliceId = signedInAs("alice").jsonObject["id"]!!.jsonPrimitive.content
        aliceToken = settings.getString("jwt_token", "")
        val code = call("POST", "/circles", aliceToken, """{"name":"Family"}""").jsonObject["joinCode"]!!.jsonPrimitive.content
        return others.associateWith { StubServer.tokenFor(it).also { t -> call("POST", "/circles/join", t, """{"joinCode":"$code"}""") } }
    }

    private fun idOf(token: String) = call("GET", "/auth/me", token).jsonObject["id"]!!.jsonPrimitive.content

    /** [token]'s user shares with alice and is at lat/lng. */
    private fun sharesWithAlice(token: String, lat: Double, lng: Double) {
        call("PUT", "/location/sharing", token, """{"userIds":["$aliceId"]}""")
        moves(token, lat, lng)
    }

    private fun moves(token: String, lat: Double, lng: Double) {
        call("POST", "/location/update", token, """{"lat":$lat,"lng":$lng}""")
    }

    private fun sharedWith(token: String) =
        call("GET", "/location/sharing", token).jsonObject["sharedWith"]!!.jsonArray.map { it.jsonPrimitive.content }

    /** Latitudes of the locations [token]'s user may see. */
    private fun latitudesSeenBy(token: String) =
        call("GET", "/location/visible", token).jsonArray.map { it.jsonObject["lat"]!!.jsonPrimitive.content.toDouble() }

    private fun openMap(): MainActivity {
        StandInMap.cameraState = null
        val activity = launch().get()
        waitForText("Map").performClick()
        waitFor { StandInMap.cameraState?.projection != null }
        return activity
    }

    private fun leaveMap() {
        compose.onNodeWithText("Home").performClick()
        waitFor { !LocationSharePromptState.isMapScreenActive }
    }

    /** Waits for [condition], letting the app's main looper run (effects, posted work) meanwhile. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    private val camera get() = StandInMap.cameraState!!

    private fun waitForCamera(check: (CameraPosition) -> Boolean) = waitFor { !camera.isCameraMoving && check(camera.position) }

    private fun near(p: Position, lat: Double, lng: Double) = Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lng) < 1e-6

    /** The users the map draws, by name. */
    private fun mapUsers(): Map<String, Position> {
        val data = (StandInMap.layers.getValue("individual-circle").source as GeoJsonSource).data as GeoJsonData.Features
        return (data.geoJson as FeatureCollection<*, *>).features.mapNotNull { f ->
            val name = (f.properties as JsonObject)["username"]?.jsonPrimitive?.content ?: return@mapNotNull null
            name to (f.geometry as Point).coordinates
        }.toMap()
    }

    /** Taps the cluster drawn at [at], as MapLibre hands a tap on the cluster layer to its handler. */
    private fun tapCluster(at: Position) = StandInMap.layers.getValue("cluster-circle").onClick!!(
        listOf(Feature(Point(at), JsonObject(mapOf("point_count" to JsonPrimitive(2))))),
    )

    /** True when every user named lies on the map (360 x 560 dp here), at least [inset] dp inside its edges. */
    private fun onScreen(vararg names: String, inset: Float = 71f): Boolean {
        val users = mapUsers()
        return names.all { name ->
            val p = camera.projection!!.screenLocationFromPosition(users.getValue(name))
            p.x.value in inset..(360 - inset) && p.y.value in inset..(560 - inset)
        }
    }

    /** The switch in the row of the sheet that names [name]. */
    private fun switchOf(name: String): SemanticsNodeInteraction {
        val row = compose.onNode(withText(name), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center.y
        return compose.onNode(isToggleable() and SemanticsMatcher("in the row of $name") { Math.abs(it.boundsInRoot.center.y - row) < 2f })
    }

    private fun countText(text: String) = compose.onAllNodes(withText(text), useUnmergedTree = true).fetchSemanticsNodes().size

    /** Subscriptions to live locations the stand-in server holds, over all sockets. */
    @Suppress("UNCHECKED_CAST")
    private fun locationSubscriptions(): Int {
        val hub = StubServer::class.java.getDeclaredField("hub").apply { isAccessible = true }.get(StubServer)
        val byUser = hub.javaClass.getDeclaredField("byUser").apply { isAccessible = true }.get(hub) as Map<String, Set<Any>>
        return synchronized(hub) { byUser.values.flatten().count { it.javaClass.getMethod("getLocationSubscribed").invoke(it) == true } }
    }

    private var fixTime = 0L

    /** One fix from the device's GPS, a minute after the previous one. */
    private fun fix(lat: Double, lng: Double) {
        fixTime += 60_000_000_000L
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = fixTime / 1_000_000; elapsedRealtimeNanos = fixTime
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    private fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** A location-share prompt arriving by push, as Firebase hands it to the app. */
    private fun pushPrompt(newUserId: String, newUsername: String) =
        Robolectric.setupService(GalletraFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("fcm").setData(mapOf(
                "type" to "location_share_prompt", "newUserId" to newUserId, "newUsername" to newUsername, "circleName" to "Family",
            )).build(),
        )

    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    private fun promptNotifications() = shadowOf(notificationManager).allNotifications
        .count { it.channelId == "location-share-prompts" }

    @Test
    fun showsWhereMembersAreAndKeepsThemCurrent() {
        val bob = aliceInCircleWith("bob").getValue("bob")
        sharesWithAlice(bob, 52.52, 13.405)
        openMap()

        // Loaded on entry and subscribed: bob in the bar and on the map, a dot while zoomed out
        waitForText("bob")
        waitFor { locationSubscriptions() == 1 }
        assertTrue(near(mapUsers().getValue("bob"), 52.52, 13.405))
        assertTrue(StandInMap.layers.getValue("individual-circle").visible)

        // Tapping bob in the bar flies to him; from zoom 14 he is an avatar pin with his name
        compose.onNodeWithText("bob").performClick()
        waitForCamera { near(it.target, 52.52, 13.405) && it.zoom == 16.0 }
        waitFor { countText("bob") == 2 }
        assertFalse(StandInMap.layers.getValue("individual-circle").visible)

        // A live update moves him and keeps his name
        moves(bob, 52.53, 13.41)
        waitFor { mapUsers()["bob"]?.let { near(it, 52.53, 13.41) } == true }

        leaveMap()
        waitFor { locationSubscriptions() == 0 }
    }

    @Test
    fun sharesMyLocationOnceGranted() {
        val bob = aliceInCircleWith("bob").getValue("bob")
        call("PUT", "/location/sharing", aliceToken, """{"userIds":["${idOf(bob)}"]}""")
        val activity = openMap()
        waitForText("Enable location sharing")

        // The button asks the system; once the user has granted it, the card goes and tracking starts
        compose.onNodeWithText("Grant permission").performClick()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        grantLocation()
        compose.onNodeWithText("Grant permission").performClick()
        waitFor { !hasText("Enable location sharing") }

        // The foreground service keeps tracking, with its notification on its own channel
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationForegroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(LocationForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(LocationForegroundService.CHANNEL_ID, shadowOf(service).lastForegroundNotification.channelId)
        assertNotNull(notificationManager.getNotificationChannel(LocationForegroundService.CHANNEL_ID))

        // Each fix: my own pin, the camera centred on the first one, the server told
        fix(48.137, 11.575)
        waitForCamera { near(it.target, 48.137, 11.575) && it.zoom == 14.0 }
        waitForText("alice")
        waitFor { 48.137 in latitudesSeenBy(bob) }
        fix(48.2, 11.6)
        waitFor { mapUsers()["alice"]?.let { near(it, 48.2, 11.6) } == true && 48.2 in latitudesSeenBy(bob) }
        assertTrue(near(camera.position.target, 48.137, 11.575))

        // Leaving stops tracking: the service ends and a later fix is not taken
        leaveMap()
        assertEquals(LocationForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        fix(47.0, 11.0)
        compose.onNodeWithText("Map").performClick()
        waitForCamera { near(it.target, 48.2, 11.6) }
    }

    @Test
    fun choosesWhoSeesMyLocation() {
        val others = aliceInCircleWith("bob", "carol")
        val (bob, carol) = others.values.map(::idOf)
        call("PUT", "/location/sharing", aliceToken, """{"userIds":["$bob"]}""")
        openMap()

        compose.onNodeWithContentDescription("Share location").performClick()
        waitForText("carol")
        switchOf("bob").assertIsOn()
        switchOf("carol").assertIsOff()

        switchOf("carol").performClick()
        waitFor { sharedWith(aliceToken).toSet() == setOf(bob, carol) }
        switchOf("bob").performClick()
        waitFor { sharedWith(aliceToken) == listOf(carol) }
        switchOf("bob").assertIsOff()
        switchOf("carol").assertIsOn()
    }

    @Test
    fun answersALocationSharePromptOnTheMap() {
        val (bob, carol) = aliceInCircleWith("bob", "carol").values.map(::idOf)
        openMap()

        pushPrompt(bob, "bob")
        waitForText("bob joined in Family")
        compose.onNodeWithText("Share").performClick()
        waitFor { sharedWith(aliceToken) == listOf(bob) && !hasText("Share your location?") }
        assertTrue(LocationSharePromptState.promptFlow.replayCache.isEmpty())

        pushPrompt(carol, "carol")
        waitForText("carol joined in Family")
        compose.onNodeWithText("Don't share").performClick()
        waitFor { !hasText("Share your location?") }
        assertTrue(LocationSharePromptState.promptFlow.replayCache.isEmpty())
        assertEquals(listOf(bob), sharedWith(aliceToken))
    }

    @Test
    fun mapControls() {
        val others = aliceInCircleWith("bob", "carol")
        sharesWithAlice(others.getValue("bob"), 52.52, 13.404)
        sharesWithAlice(others.getValue("carol"), 52.52, 13.406)
        grantLocation()
        openMap()
        fix(48.137, 11.575)
        waitForCamera { near(it.target, 48.137, 11.575) }

        // Turned by a gesture, the compass button turns the map back north and goes
        camera.position = camera.position.copy(bearing = 45.0)
        compose.onNodeWithContentDescription("Reset north").performClick()
        waitForCamera { it.bearing == 0.0 && near(it.target, 48.137, 11.575) }
        waitFor { compose.onAllNodes(hasContentDescription("Reset north")).fetchSemanticsNodes().isEmpty() }

        // Looking elsewhere, the button brings me back
        compose.onNode(withText("bob") and hasClickAction()).performClick()
        waitForCamera { near(it.target, 52.52, 13.404) }
        compose.onNodeWithContentDescription("Center on my location").performClick()
        waitForCamera { near(it.target, 48.137, 11.575) && it.zoom == 14.0 }

        // Zoomed out, bob and carol are one cluster; tapping it zooms in until both show apart
        camera.position = CameraPosition(target = Position(13.405, 52.52), zoom = 10.0)
        assertEquals(ClickResult.Consume, tapCluster(Position(13.405, 52.52)))
        waitForCamera { it.zoom > 14.0 }
        assertTrue(onScreen("bob", "carol"))
    }

    @Test
    fun clusterTapLeavesOutUsersDrawnApart() {
        val others = aliceInCircleWith("bob", "carol", "dave")
        sharesWithAlice(others.getValue("bob"), 52.52, 13.4)
        sharesWithAlice(others.getValue("carol"), 52.52, 13.4)
        sharesWithAlice(others.getValue("dave"), 52.52, 13.405)
        openMap()
        waitFor { mapUsers().size == 3 }

        // At zoom 13 dave is drawn 58 dp away, apart from the cluster of bob and carol; those two share
        // one spot, which has no extent to fit, so the camera goes there at zoom 14
        camera.position = CameraPosition(target = Position(13.4, 52.52), zoom = 13.0)
        tapCluster(Position(13.4, 52.52))
        waitForCamera { it.zoom == 14.0 && near(it.target, 52.52, 13.4) }
    }

    @Test
    fun promptOffTheMapBecomesANotification() {
        val (bob, carol) = aliceInCircleWith("bob", "carol").values.map(::idOf)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        waitForText("Circles")
        assertFalse(LocationSharePromptState.isMapScreenActive)
        pushPrompt(bob, "bob")
        assertEquals(1, promptNotifications())

        // The map marks itself shown while it is, and unmarks on leaving; the prompt is not replayed there
        waitForText("Map").performClick()
        waitFor { LocationSharePromptState.isMapScreenActive }
        assertFalse(hasText("Share your location?"))
        leaveMap()
        pushPrompt(carol, "carol")
        assertEquals(2, promptNotifications())
        assertTrue(LocationSharePromptState.promptFlow.replayCache.isEmpty())
    }

    @Test
    fun promptsArrivingTogetherAskAboutTheNewest() {
        val (bob, carol) = aliceInCircleWith("bob", "carol").values.map(::idOf)
        openMap()

        // Both arrive before the dialog has taken the first: the newer replaces it, as a later one would
        pushPrompt(bob, "bob")
        pushPrompt(carol, "carol")
        waitForText("carol joined in Family")
        assertFalse(hasText("bob joined"))
        compose.onNodeWithText("Don't share").performClick()
        waitFor { LocationSharePromptState.promptFlow.replayCache.isEmpty() }
    }

    @Test
    fun liveLocationUpdateKeepsKnownNameAndAvatar() = runBlocking {
        val locations = mutableStateMapOf("b" to UserLocation("b", "bob", "https://a/b.png", 1.0, 2.0, "t0"))
        val collector = UserLocationCollector(locations)
        collector.emit(LocationLiveUpdate(LiveUpdateKind.LOCATION, "update", "b", 3.0, 4.0, "t1"))
        collector.emit(LocationLiveUpdate(LiveUpdateKind.LOCATION, "update", "c", 5.0, 6.0, "t2"))
        assertEquals(UserLocation("b", "bob", "https://a/b.png", 3.0, 4.0, "t1"), locations["b"])
        // Not known yet: the id stands in for the name
        assertEquals(UserLocation("c", "c", null, 5.0, 6.0, "t2"), locations["c"])
    }
}
