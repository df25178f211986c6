/*
 * Shows a map of where the signed-in user and the people sharing with them are, built from three
 * inputs: a one-time load from locationService into the snapshot map userLocations, live updates
 * merged into that map by UserLocationCollector, and the local fix from ownLocationFlow. allUsers
 * joins the local fix with the map's entries and becomes a clustered GeoJSON source. Below zoom
 * 14, or while the camera moves, users are drawn as map-layer dots with names; otherwise a Compose
 * avatar overlay replaces them. Tracking, the live subscription and the prompt flag are tied to
 * composition through paired effects and disposables. Platforms whose name starts with "Java" get
 * a text preview and mock-location controls instead of the map.
 */
package dev.solnetor.galletra.routes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import galletra.composeapp.generated.resources.Res
import com.russhwolf.settings.Settings
import dev.solnetor.galletra.galletraCardBorder
import dev.solnetor.galletra.galletraCardShape
import dev.solnetor.galletra.galletraCardStyle
import dev.solnetor.galletra.getPlatform
import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.location.rememberLocationPermissionState
import dev.solnetor.galletra.location.LocationTracker
import dev.solnetor.galletra.map.compassDisabledMapOptions
import dev.solnetor.galletra.model.User
import dev.solnetor.galletra.model.UserLocation
import dev.solnetor.galletra.push.LocationSharePromptState
import dev.solnetor.galletra.routes.map.UserLocationBar
import dev.solnetor.galletra.routes.map.UserPinOverlay
import dev.solnetor.galletra.routes.map.SharingBottomSheet
import dev.solnetor.galletra.routes.map.LocationSharePromptDialog
import dev.solnetor.galletra.service.LiveService
import dev.solnetor.galletra.service.LocationService
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.rememberCameraState
import org.maplibre.compose.expressions.dsl.const
import org.maplibre.compose.expressions.dsl.feature
import org.maplibre.compose.expressions.dsl.format
import org.maplibre.compose.expressions.dsl.span
import org.maplibre.compose.expressions.dsl.asString
import org.maplibre.compose.expressions.dsl.offset
import org.maplibre.compose.layers.CircleLayer
import org.maplibre.compose.layers.SymbolLayer
import org.maplibre.compose.map.MaplibreMap
import org.maplibre.compose.sources.GeoJsonData
import org.maplibre.compose.sources.GeoJsonOptions
import org.maplibre.compose.sources.rememberGeoJsonSource
import org.maplibre.compose.style.BaseStyle
import org.maplibre.compose.util.ClickResult
import org.maplibre.spatialk.geojson.Feature
import org.maplibre.spatialk.geojson.FeatureCollection
import org.maplibre.spatialk.geojson.Point
import org.maplibre.spatialk.geojson.Position

/**
 * Base style for the light theme; the dark theme uses a bundled style JSON resource instead.
 */
private const val STYLE_URL_LIGHT = "https://tiles.openfreemap.org/styles/liberty"

/**
 * The opt-in is needed for Res.getUri, which the compose resources library marks as experimental.
 */
@OptIn(ExperimentalResourceApi::class)
@Composable
fun MapScreen(
    liveService: LiveService,
    locationService: LocationService,
    locationTracker: LocationTracker,
    settings: Settings,
    liveUpdates: SharedFlow<LiveUpdate>,
    ownLocationFlow: StateFlow<Pair<Double, Double>?>,
    currentUser: User? = null,
) {
    // Bound to this composition, so coroutines launched from clicks and from the live effect are
    // cancelled when MapScreen leaves composition.
    val scope = rememberCoroutineScope()

    val isDark = isSystemInDarkTheme()
    // Keyed on isDark, so a system theme switch builds a new base style, while ordinary
    // recompositions reuse the same instance and the map does not reload its style.
    val mapStyle = remember(isDark) {
        if (isDark) BaseStyle.Uri(Res.getUri("files/map/osm_liberty_dark.json"))
        else BaseStyle.Uri(STYLE_URL_LIGHT)
    }
    // Outline colour for cluster and user dots, taken from the theme so the ring contrasts with
    // the dark or light base map.
    val dotStrokeColor = if (isDark) MaterialTheme.colorScheme.inverseSurface else MaterialTheme.colorScheme.surface

    // Snapshot state map, so writes from the load coroutine and the live collector trigger
    // recomposition of every reader below.
    val userLocations = remember { mutableStateMapOf<String, UserLocation>() }
    var showSharingSheet by remember { mutableStateOf(false) }
    // hasPermission drives both the tracking effect and the choice between the permission prompt
    // and the empty-state helper.
    val locationPermission = rememberLocationPermissionState()
    // Null until the first fix arrives; every new pair recomposes the screen and restarts the
    // centering effect.
    val myLocation by ownLocationFlow.collectAsState()
    // A plain remember, not a saved one, so leaving and re-entering the screen resets it and the
    // camera centers on the first fix once more.
    var centeredOnUser by remember { mutableStateOf(false) }

    // Keyed on the permission flag, so it runs again whenever the flag flips; it only starts
    // tracking when the flag is true and never stops tracking itself.
    LaunchedEffect(locationPermission.hasPermission) {
        // Starting here rather than at entry means no tracking is requested until permission is
        // granted, for example right after the prompt's button succeeds.
        if (locationPermission.hasPermission) locationTracker.startTracking()
    }

    // Runs once per entry into composition; DisposableEffect requires a DisposableEffectResult as
    // the block's last expression, and the one from MapScreenTrackingDisposable runs when the
    // screen leaves.
    DisposableEffect(Unit) {
        // Receives the same tracker that the permission effect starts.
        MapScreenTrackingDisposable(locationTracker)
    }

    // Position takes longitude first, so this start point is longitude 10, latitude 51, at zoom 5,
    // until the first fix moves the camera.
    val cameraState = rememberCameraState(
        firstPosition = CameraPosition(target = Position(10.0, 51.0), zoom = 5.0),
    )

    // Centers on the first non-null fix only; centeredOnUser stays true after that, so later
    // location updates never move the camera.
    LaunchedEffect(myLocation) {
        // Copies the delegated state into a local so the null check below smart-casts.
        val loc = myLocation
        if (!centeredOnUser && loc != null) {
            // Set before the suspending zoom: if a new fix restarts this effect and cancels the
            // animation, the restarted run sees true and does not zoom again.
            centeredOnUser = true
            // Suspends until the camera animation ends or this effect is cancelled.
            zoomToLocation(cameraState, loc)
        }
    }

    // Once per entry into composition: the visible locations are loaded first, so the live
    // updates that follow the subscription find the names and avatars to keep. On dispose,
    // MapScreenLiveDisposable unsubscribes.
    DisposableEffect(Unit) {
        // Launched in the composition scope, not the effect, and kept in one coroutine so the load
        // finishes before the subscription starts.
        scope.launch {
            // Fills userLocations before any live update can arrive.
            loadVisibleLocations(locationService, userLocations)
            // Subscribes only after the initial load has returned.
            subscribeToLocations(liveService)
        }
        // Gets the same scope the load-and-subscribe coroutine runs in; its result is what
        // DisposableEffect invokes on dispose.
        MapScreenLiveDisposable(scope, liveService)
    }

    // The server forgets the subscription with the connection, so every reconnect subscribes
    // again.
    LaunchedEffect(Unit) {
        // collect suspends for as long as the screen is composed, so this effect stays alive and
        // reacts to each connection event in turn.
        liveService.connectionEvents.collect { subscribeToLocations(liveService) }
    }

    // Each location update replaces that user's entry by userId, keeping the known name and
    // avatar; a user is never removed here.
    LaunchedEffect(Unit) {
        // The collector gets the state map itself, so its writes recompose the screen like any
        // other state change.
        liveUpdates.collect(UserLocationCollector(userLocations))
    }

    // Reading the state map here registers this composition as a reader, and toMap makes a plain
    // copy. Map equality is structural, so the remember below only rebuilds allUsers when the
    // contents really change, not on every recomposition.
    val locationsSnapshot = userLocations.toMap()
    // derivedStateOf makes readers recompose only when the boolean flips, not on every camera
    // frame: zoom 13.9 gives false, and 14.0 gives true.
    val showIndividualAvatars by remember {
        // Zoom 14 is one step above clusterMaxZoom 13, so every user is already unclustered when
        // the avatar overlay takes over.
        derivedStateOf { cameraState.position.zoom >= 14.0 }
    }
    // Read directly, so the screen recomposes when movement starts and when it stops, swapping
    // between the dots and the avatar overlay.
    val isCameraMoving = cameraState.isCameraMoving

    // Build full user list including self for avatar display
    val allUsers = remember(myLocation, locationsSnapshot, currentUser) {
        // The current user is prepended from the local fix, not from liveUpdates. If userLocations
        // also holds an entry with the same id, that user shows twice. The empty updatedAt marks
        // the entry as synthetic.
        buildList {
            // Local copy of the delegated state so the null check smart-casts.
            val loc = myLocation
            // Needs both a signed-in user and a fix; before the first fix only the other users are
            // drawn.
            if (currentUser != null && loc != null) {
                // The self entry comes first, followed by the others in the map's own iteration
                // order.
                add(UserLocation(
                    userId = currentUser.id,
                    username = currentUser.username,
                    avatarUrl = currentUser.avatarUrl,
                    lat = loc.first,
                    lng = loc.second,
                    updatedAt = "",
                ))
            }
            // Values from the snapshot copy, so building this list never reads the live state map.
            addAll(locationsSnapshot.values)
        }
    }

    // Children without their own align modifier land at the top start.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Read on every recomposition; the same prefix check also gates the mock-location panel
        // further down.
        val platformName = getPlatform().name
        // Any platform name starting with "Java" gets the text preview, and no MaplibreMap is
        // composed at all.
        if (platformName.startsWith("Java")) {
            // Covers the whole screen with the theme background in place of the map.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
                contentAlignment = Alignment.Center,
            ) {
                // The lines are stacked and centered in the middle of the screen.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Only other users are listed; the self entry from allUsers is not shown in
                    // the preview.
                    if (locationsSnapshot.isNotEmpty()) {
                        // One line per user, showing the raw latitude and longitude values.
                        locationsSnapshot.values.forEach { loc ->
                            Text(
                                text = "${loc.username}: ${loc.lat}, ${loc.lng}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else {
                        // Placeholder text shown while nobody is sharing.
                        Text(
                            text = "Map preview",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        } else {
            // The top content padding is the status-bar inset minus 8 dp, clamped at zero. An
            // inset of 24 dp gives 16 dp, and an inset of 4 dp gives 0 dp.
            MaplibreMap(
                modifier = Modifier.fillMaxSize(),
                baseStyle = mapStyle,
                cameraState = cameraState,
                options = compassDisabledMapOptions(
                    PaddingValues(
                        top = (WindowInsets.statusBars.asPaddingValues().calculateTopPadding() - 8.dp)
                            .coerceAtLeast(0.dp),
                    ),
                ),
            ) {
                // Keyed on allUsers, so the GeoJSON is rebuilt only when the merged user list
                // changes.
                val allUsersGeoJson = remember(allUsers) {
                    // Point takes longitude before latitude, the reverse of the lat and lng
                    // fields. A null avatarUrl becomes an empty string, because every property is
                    // a JsonPrimitive. The userId property is what the individual layers filter
                    // on.
                    val features = allUsers.map { user ->
                        Feature(
                            Point(Position(user.lng, user.lat)),
                            JsonObject(
                                mapOf(
                                    "userId" to JsonPrimitive(user.userId),
                                    "username" to JsonPrimitive(user.username),
                                    "avatarUrl" to JsonPrimitive(user.avatarUrl ?: ""),
                                ),
                            ),
                        )
                    }
                    // Without users the source gets a single property-less feature at 0,0
                    val collection = if (features.isEmpty()) {
                        // That feature has neither userId nor point_count, so none of the four
                        // layer filters match it, and the source is never left without features.
                        FeatureCollection(listOf(Feature(Point(Position(0.0, 0.0)), JsonObject(emptyMap()))))
                    } else {
                        // One feature per user, self included when a fix exists.
                        FeatureCollection(features)
                    }
                    // Wrapped as in-memory feature data for the source below.
                    GeoJsonData.Features(collection)
                }
                // With clustering on, nearby points are merged up to zoom 13. Merged features
                // carry point_count and point_count_abbreviated, while unclustered points keep
                // their own properties such as userId.
                val usersSource = rememberGeoJsonSource(
                    allUsersGeoJson,
                    GeoJsonOptions(cluster = true, clusterRadius = 50, clusterMaxZoom = 13),
                )

                // Clustered users
                CircleLayer(
                    id = "cluster-circle",
                    source = usersSource,
                    filter = feature.has("point_count"),
                    color = const(MaterialTheme.colorScheme.primary),
                    radius = const(24.dp),
                    strokeColor = const(dotStrokeColor),
                    strokeWidth = const(2.dp),
                    onClick = { features ->
                        val point = features.firstOrNull()?.geometry as? Point
                        if (point == null) {
                            // Pass leaves the tap for whatever lies beneath this layer.
                            ClickResult.Pass
                        } else {
                            // Fits the camera to the users drawn within 50 dp of the tapped
                            // cluster.
                            scope.launch { zoomToCluster(point, cameraState, allUsers) }
                            // Consume stops the tap here, so layers and the map beneath do not
                            // also handle it.
                            ClickResult.Consume
                        }
                    },
                )
                // Draws the abbreviated member count on top of the cluster circle, using the same
                // filter so it appears exactly where a circle does.
                SymbolLayer(
                    id = "cluster-count",
                    source = usersSource,
                    filter = feature.has("point_count"),
                    textField = format(span(feature.get("point_count_abbreviated").asString())),
                    textFont = const(listOf("Noto Sans Bold")),
                    textSize = const(1.em),
                    textColor = const(MaterialTheme.colorScheme.onPrimary),
                    onClick = { features ->
                        val point = features.firstOrNull()?.geometry as? Point
                        if (point == null) {
                            // Same fallback as the circle layer when the tapped feature has no
                            // point geometry.
                            ClickResult.Pass
                        } else {
                            // A tap on the count text zooms exactly like a tap on the circle.
                            scope.launch { zoomToCluster(point, cameraState, allUsers) }
                            // Consumed for the same reason as on the circle layer.
                            ClickResult.Consume
                        }
                    },
                )

                // Single users as dots with names, while the avatar pins are hidden
                CircleLayer(
                    id = "individual-circle",
                    source = usersSource,
                    filter = feature.has("userId"),
                    visible = (!showIndividualAvatars || isCameraMoving) && allUsers.isNotEmpty(),
                    color = const(MaterialTheme.colorScheme.primary),
                    radius = const(10.dp),
                    strokeColor = const(dotStrokeColor),
                    strokeWidth = const(2.dp),
                )
                // Shares the dot layer's visibility, which is the exact opposite of the overlay
                // condition whenever users exist, so names and avatars are never drawn together.
                // Each label sits 1.5 em below its dot.
                SymbolLayer(
                    id = "individual-label",
                    source = usersSource,
                    filter = feature.has("userId"),
                    visible = (!showIndividualAvatars || isCameraMoving) && allUsers.isNotEmpty(),
                    textField = format(span(feature.get("username").asString())),
                    textFont = const(listOf("Noto Sans Regular")),
                    textSize = const(1.em),
                    textColor = const(MaterialTheme.colorScheme.onSurfaceVariant),
                    textOffset = offset(0.em, 1.5.em),
                )
            }

            // UserPinOverlay: avatars via Compose overlay at high zoom
            if (showIndividualAvatars && !isCameraMoving) {
                // The projection is null until the map can map coordinates to screen points; until
                // then no avatars are drawn. The overlay gets allUsers, self included.
                cameraState.projection?.let { projection ->
                    UserPinOverlay(
                        projection = projection,
                        userLocations = allUsers,
                    )
                }
            }
        }

        // Bottom gradient fade
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(100.dp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.55f),
                        ),
                    ),
                ),
        )

        // User location bar at bottom
        if (locationsSnapshot.isNotEmpty()) {
            // The bar lists only other users, not the self entry; choosing one launches an
            // animated fly to that user.
            UserLocationBar(
                userLocations = locationsSnapshot.values.toList(),
                onUserSelected = { user ->
                    scope.launch { flyToUser(cameraState, user) }
                },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(bottom = 8.dp),
            )
        }

        // Top-right: reset compass — visible when map is rotated (bearing != 0)
        val bearing = cameraState.position.bearing
        // Shown whenever bearing is anything but exactly 0.0, even when the rotation is tiny.
        AnimatedVisibility(
            visible = bearing != 0.0,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(16.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The reset runs in the composition scope, so it is cancelled if the screen leaves.
            IconButton(
                onClick = {
                    scope.launch { resetBearing(cameraState) }
                },
                modifier = Modifier
                    .shadow(4.dp, CircleShape)
                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                    .then(galletraCardBorder())
                    .size(48.dp),
            ) {
                // Counter-rotating by the bearing keeps the arrow pointing north: a bearing of 90
                // rotates the icon by -90 degrees.
                Icon(
                    imageVector = Icons.Default.Navigation,
                    contentDescription = "Reset north",
                    modifier = Modifier.rotate(-bearing.toFloat()),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // Bottom-right: share/center FABs
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .statusBarsPadding()
                .padding(end = 8.dp, bottom = if (locationsSnapshot.isNotEmpty()) 90.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Share location button
            IconButton(
                onClick = { showSharingSheet = true },
                modifier = Modifier
                    .shadow(4.dp, CircleShape)
                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                    .then(galletraCardBorder())
                    .size(48.dp),
            ) {
                // Tapping only sets showSharingSheet; the sheet itself is composed outside this
                // Box.
                Icon(
                    imageVector = Icons.Default.People,
                    contentDescription = "Share location",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // Center on my location
            val hasLocation = myLocation != null
            // Disabled while there is no fix, and onClick checks again, because myLocation could
            // turn null after the composition that enabled it.
            IconButton(
                onClick = {
                    val loc = myLocation
                    if (loc != null) {
                        // Jumps to zoom 14, the avatar threshold, whatever the current zoom is.
                        scope.launch { zoomToLocation(cameraState, loc) }
                    }
                },
                enabled = hasLocation,
                modifier = Modifier
                    .shadow(4.dp, CircleShape)
                    .background(MaterialTheme.colorScheme.surface, CircleShape)
                    .then(galletraCardBorder())
                    .size(48.dp),
            ) {
                // The 0.38 alpha dims the icon to match its disabled state.
                Icon(
                    imageVector = Icons.Default.MyLocation,
                    contentDescription = "Center on my location",
                    tint = if (myLocation != null) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                )
            }
        }

        // Mock location controls for desktop
        if (getPlatform().name.startsWith("Java")) {
            // Default text lives only while this branch stays composed; it is lost when the screen
            // leaves.
            var mockLat by remember { mutableStateOf("52.52") }
            // The longitude default is held as text in the same way as the latitude.
            var mockLng by remember { mutableStateOf("13.405") }
            // A floating card at the top start, below the status bar.
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(16.dp)
                    .shadow(4.dp, RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
                    .padding(12.dp),
            ) {
                // Heading for the mock controls.
                Text(
                    text = "Mock Location",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Gap between the heading and the latitude field.
                Spacer(Modifier.height(8.dp))
                // Keeps the raw text as typed; nothing is parsed until Set is pressed.
                OutlinedTextField(
                    value = mockLat,
                    onValueChange = { mockLat = it },
                    modifier = Modifier.width(180.dp),
                    label = { Text("Latitude") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Gap between the two fields.
                Spacer(Modifier.height(4.dp))
                // Same handling as the latitude field.
                OutlinedTextField(
                    value = mockLng,
                    onValueChange = { mockLng = it },
                    modifier = Modifier.width(180.dp),
                    label = { Text("Longitude") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Gap before the Set button.
                Spacer(Modifier.height(8.dp))
                // Sends a location only when both texts parse as doubles. For example, "52,52"
                // gives null and nothing is sent. The mock goes through locationService, not
                // through ownLocationFlow directly.
                Button(
                    onClick = {
                        val lat = mockLat.toDoubleOrNull()
                        val lng = mockLng.toDoubleOrNull()
                        if (lat != null && lng != null) {
                            scope.launch { updateLocation(locationService, lat, lng) }
                        }
                    },
                    modifier = Modifier.width(180.dp),
                ) {
                    // Button label.
                    Text("Set")
                }
            }
        }

        // Location permission prompt — shown until user grants permission
        if (!locationPermission.hasPermission) {
            // Takes priority over the empty-state helper: while permission is missing, only this
            // card shows at the bottom center.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 32.dp, end = 32.dp, bottom = 24.dp)
                    .shadow(4.dp, RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Decorative icon with no content description.
                Icon(
                    imageVector = Icons.Default.MyLocation,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                // Gap between the icon and the title.
                Spacer(Modifier.height(8.dp))
                // Bold title for the prompt card.
                Text(
                    text = "Enable location sharing",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                // Gap between the title and the explanation.
                Spacer(Modifier.height(4.dp))
                // Explanation text, dimmed to 0.6 alpha.
                Text(
                    text = "Allow location access to share your position with your circles",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
                // Gap before the button.
                Spacer(Modifier.height(12.dp))
                // A granted permission flips hasPermission, which hides this card and restarts the
                // tracking effect, and that effect then starts tracking.
                Button(onClick = { locationPermission.requestPermission() }) {
                    // Button label.
                    Text("Grant permission")
                }
            }
        } else if (userLocations.isEmpty()) {
            // Permission granted, waiting for locations — show helper text
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 16.dp, end = 80.dp, bottom = 16.dp)
                    .background(MaterialTheme.colorScheme.surface, galletraCardShape())
                    .then(galletraCardStyle())
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This helper depends on userLocations, which holds other users only, so it stays
                // visible even when the self entry is drawn on the map.
                Icon(
                    imageVector = Icons.Default.LocationOff,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                )
                // Gap between the icon and the message.
                Spacer(Modifier.height(8.dp))
                // Main message, dimmed to 0.7 alpha.
                Text(
                    text = "No one is sharing their location with you yet",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
                // Gap before the hint.
                Spacer(Modifier.height(4.dp))
                // Hint pointing to the share button in the bottom-right column.
                Text(
                    text = "Tap the people icon to share your location",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                )
            }
        }
    }

    // Composed after the Box so the sheet draws above the map and its controls; dismissing resets
    // the flag that the people button sets.
    if (showSharingSheet) {
        // Receives the same service, tracker and settings the screen was given.
        SharingBottomSheet(
            locationService = locationService,
            locationTracker = locationTracker,
            settings = settings,
            onDismiss = { showSharingSheet = false },
        )
    }

    // Location sharing prompt dialog
    DisposableEffect(Unit) {
        // Set on every entry into composition; the DisposableEffectResult from
        // MapScreenActiveDisposable runs when the screen leaves.
        LocationSharePromptState.isMapScreenActive = true
        // DisposableEffect requires this result as the block's last expression.
        MapScreenActiveDisposable()
    }
    // Composed on every recomposition; whether a dialog actually appears is decided inside it.
    LocationSharePromptDialog(locationService)
}
