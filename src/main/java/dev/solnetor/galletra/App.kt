/*
 * Builds the app's root Compose UI: the service objects are created once per composition and
 * shared by every screen, and the tree switches between a login screen and a three-tab scaffold.
 * Two effects keyed on the login state and user id do the background work. The first starts or
 * stops live and unread tracking, and the second repeats the MLS setup on every live connection
 * event. That MLS setup first registers a bootstrap key package for the current user and device,
 * guarded by a mutex and a settings marker, and then syncs MLS artifacts for each circle. Home-tab
 * routes are drawn as stacked full-screen overlays above the scaffold, and a route that was just
 * popped is held for 300 ms so its slide-out can play.
 */
package dev.solnetor.galletra

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.russhwolf.settings.Settings
import dev.solnetor.galletra.crypto.MlsCryptoBridge
import dev.solnetor.galletra.debug.DebugBackendSelectorButton
import dev.solnetor.galletra.location.LocationTracker
import dev.solnetor.galletra.location.trackLocation
import dev.solnetor.galletra.navigation.PlatformBackHandler
import dev.solnetor.galletra.navigation.rememberNavigationStack
import dev.solnetor.galletra.persistence.MlsStateStore
import dev.solnetor.galletra.routes.CircleChatScreen
import dev.solnetor.galletra.routes.CircleJoinCodesScreen
import dev.solnetor.galletra.routes.HomeTabContent
import dev.solnetor.galletra.routes.LoginScreen
import dev.solnetor.galletra.routes.MapScreen
import dev.solnetor.galletra.routes.events.CreateEventScreen
import dev.solnetor.galletra.routes.events.EditEventScreen
import dev.solnetor.galletra.routes.events.EventDetailScreen
import dev.solnetor.galletra.routes.events.EventsScreen
import dev.solnetor.galletra.service.AuthService
import dev.solnetor.galletra.service.CircleService
import dev.solnetor.galletra.service.CircleUnreadService
import dev.solnetor.galletra.service.EventService
import dev.solnetor.galletra.service.LiveService
import dev.solnetor.galletra.service.LocationService
import dev.solnetor.galletra.service.MessageService
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.MlsService
import dev.solnetor.galletra.service.OfflineCacheService
import dev.solnetor.galletra.service.RegisterMlsKeyPackageRequest
import dev.solnetor.galletra.service.UserService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Settings key whose value is the "userId:deviceId" string for which a bootstrap key package was
 * last registered or confirmed reusable; it is cleared on logout and whenever a new registration
 * is attempted.
 */
private const val MLS_REGISTERED_BOOTSTRAP_KEY = "mls_registered_bootstrap_key"

/**
 * Reuse is allowed only when the server already holds a key package for this user and device and
 * local join-session state also exists. For example, remote true and local false gives false, so
 * the caller rotates to a fresh package instead of trusting one this device can no longer use.
 */
fun shouldReuseExistingBootstrapKey(
    remotePackageExists: Boolean,
    hasLocalJoinSessionState: Boolean,
): Boolean = remotePackageExists && hasLocalJoinSessionState

/**
 * Root composable. Services and state are remembered once, login-driven effects run the background
 * setup, and the body renders either the tabbed UI with Home overlays or the login screen.
 */
@Composable
fun App(settings: Settings) {
    // This call is not wrapped in remember or an effect, so it runs on every recomposition of App,
    // not only the first.
    Config.init(settings)

    // remember without keys creates each object once for the lifetime of this composition, so
    // every service below shares this one client. A different settings argument on a later
    // recomposition does not rebuild them.
    val httpClient = remember { createHttpClient(settings) }
    val authService = remember { AuthService(httpClient, settings) }
    val circleService = remember { CircleService(httpClient) }
    val liveService = remember { LiveService(httpClient, settings) }
    val circleUnreadService = remember { CircleUnreadService() }
    val messageService = remember { MessageService(httpClient) }
    val eventService = remember { EventService(httpClient) }
    val mlsService = remember { MlsService(httpClient) }
    // The group manager wraps the same MlsService instance that the bootstrap registration uses.
    val mlsGroupManager = remember { MlsGroupManager(mlsService) }
    val userService = remember { UserService(httpClient) }
    val locationService = remember { LocationService(httpClient) }
    val offlineCacheService = remember { OfflineCacheService(settings) }
    // Scope tied to App's composition and cancelled when App leaves it. It runs work that must
    // outlive a single tab or overlay: location uploads, live-service restarts and the delayed
    // clearing of the exiting route.
    val appScope = rememberCoroutineScope()

    // Serializes MLS bootstrap key package registration
    val mlsBootstrapRegistrationMutex = remember { Mutex() }

    // Shared state for own location broadcast to map
    val ownLocationFlow = remember { MutableStateFlow<Pair<Double, Double>?>(null) }

    // Location tracker – publishes own position and hands it to the location service
    val locationTracker = remember {
        // The callback publishes each fix to ownLocationFlow at once for the map, then launches a
        // separate coroutine to upload it. Uploads therefore run independently of one another and
        // do not block the tracker.
        LocationTracker { lat, lng ->
            ownLocationFlow.value = lat to lng
            appScope.launch {
                trackLocation(locationService, lat, lng)
            }
        }
    }

    // Initialise auth on first composition
    LaunchedEffect(Unit) { authService.init() }

    // Start / stop live service + unread tracker on login state change
    LaunchedEffect(authService.isLoggedIn.value, authService.user?.id) {
        // Compose cancels the previous run of this effect whenever the login flag or user id
        // changes. The current user is set before tracking starts, and the unread tracker starts
        // after the live service and takes its liveUpdates. Key registration and then the circle
        // sync run in sequence, so the sync waits for registration to finish.
        if (authService.isLoggedIn.value && authService.user != null) {
            // Set current user ID for unread tracking
            val currentUserId = authService.user!!.id
            circleUnreadService.setCurrentUser(currentUserId)
            liveService.start(appScope)
            circleUnreadService.start(appScope, liveService.liveUpdates, mlsGroupManager)
            ensureMlsBootstrapKeyRegistered(
                authService = authService,
                mlsBootstrapRegistrationMutex = mlsBootstrapRegistrationMutex,
                settings = settings,
                mlsService = mlsService,
            )
            syncAllCircleArtifacts(
                circleService = circleService,
                mlsGroupManager = mlsGroupManager,
            )
        } else {
            // Clearing the marker on logout makes the next login check the server again instead of
            // trusting a marker left by an earlier session.
            settings.remove(MLS_REGISTERED_BOOTSTRAP_KEY)
            liveService.stop()
            circleUnreadService.stop()
        }
    }

    // Reconnect/catch-up repair hooks
    LaunchedEffect(authService.isLoggedIn.value, authService.user?.id, liveService) {
        // collect suspends for the whole life of this effect. Each connection event runs
        // registration and then the circle sync before the next event is taken, so events arriving
        // during a run wait their turn. A change of login state or user cancels the collection.
        if (authService.isLoggedIn.value && authService.user != null) {
            liveService.connectionEvents.collect {
                ensureMlsBootstrapKeyRegistered(
                    authService = authService,
                    mlsBootstrapRegistrationMutex = mlsBootstrapRegistrationMutex,
                    settings = settings,
                    mlsService = mlsService,
                )
                syncAllCircleArtifacts(
                    circleService = circleService,
                    mlsGroupManager = mlsGroupManager,
                )
            }
        }
    }

    GalletraTheme {
        // Everything remembered inside this branch, including the scope, the tab and both
        // navigation stacks, is discarded when the user logs out. The next login therefore starts
        // on Home with each stack at Main.
        if (authService.isLoggedIn.value && authService.user != null) {
            val scope = rememberCoroutineScope()
            var currentTab by remember { mutableStateOf(AppScreen.Home) }
            val homeNavStack = rememberNavigationStack<HomeRoute>(HomeRoute.Main)
            val profileNavStack = rememberNavigationStack<ProfileRoute>(ProfileRoute.Main)

            // Determine if back gesture should be intercepted
            val canGoBack = when (currentTab) {
                AppScreen.Home -> homeNavStack.canGoBack
                AppScreen.Profile -> profileNavStack.canGoBack
                AppScreen.Map -> false
            }

            // Track exiting route for reverse animation
            val exitingRoute = remember { mutableStateOf<HomeRoute?>(null) }
            // Stores the popped route so the overlay loop keeps composing it with visible set to
            // false, which lets FullscreenOverlay run its 300 ms slide-out. The 300 ms delay
            // matches that tween. A null route only clears the value and schedules nothing.
            fun setAndClearExitingRoute(route: HomeRoute?) {
                exitingRoute.value = route
                if (route != null) {
                    appScope.launch {
                        delay(300)
                        exitingRoute.value = null
                    }
                }
            }

            val onBack: () -> Unit = {
                when (currentTab) {
                    AppScreen.Home -> {
                        // The current screen must be read before goBack, because goBack removes it
                        // from the stack.
                        setAndClearExitingRoute(homeNavStack.currentScreen)
                        homeNavStack.goBack()
                    }
                    AppScreen.Profile -> profileNavStack.goBack()
                    AppScreen.Map -> {} // no-op
                }
            }

            // Back handling is enabled only while the active tab's stack can pop. On Home at Main,
            // or on Map, the event is not intercepted.
            PlatformBackHandler(enabled = canGoBack, onBack = onBack)

            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // ----- Bottom Navigation Bar + Content -----
                Scaffold(
                    bottomBar = {
                        NavigationBar(
                            modifier = galletraCardShadow()
                                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                            containerColor = MaterialTheme.colorScheme.surface,
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ) {
                            // The tab bar lists screens in AppScreen.entries order. Tapping the
                            // active tab pops to root without setting exitingRoute, so the removed
                            // overlays leave the composition without the slide-out animation.
                            AppScreen.entries.forEach { screen ->
                                NavigationBarItem(
                                    selected = currentTab == screen,
                                    onClick = {
                                        if (currentTab == screen) {
                                            // Already on this tab → pop to root
                                            when (screen) {
                                                AppScreen.Home -> homeNavStack.popToRoot()
                                                AppScreen.Profile -> profileNavStack.popToRoot()
                                                AppScreen.Map -> {}
                                            }
                                        } else {
                                            // Both navigation stacks are remembered outside
                                            // AnimatedContent, so switching tabs keeps each tab's
                                            // history.
                                            currentTab = screen
                                        }
                                    },
                                    icon = {
                                        Icon(
                                            imageVector = screen.icon,
                                            contentDescription = screen.title,
                                        )
                                    },
                                    label = { Text(screen.title) },
                                )
                            }

                            // Debug backend switcher (only in debug builds)
                            if (isDebugBuild()) {
                                // This debug switcher launches the backend switch in the branch
                                // scope, so leaving the logged-in tree cancels a switch still in
                                // progress.
                                DebugBackendSelectorButton(
                                    onApply = {
                                        scope.launch {
                                            debugBackendSwitch(authService)
                                        }
                                    },
                                )
                            }
                        }
                    },
                ) { innerPadding ->
                    Surface(
                        modifier = Modifier.fillMaxSize().padding(bottom = innerPadding.calculateBottomPadding()),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        // Crossfades between tabs. During the fade, the outgoing tab's content
                        // stays composed alongside the incoming one.
                        AnimatedContent(
                            targetState = currentTab,
                            transitionSpec = { fadeIn() togetherWith fadeOut() },
                        ) { tab ->
                            when (tab) {
                                AppScreen.Home -> {
                                    Box(
                                        modifier = Modifier.padding(top = innerPadding.calculateTopPadding()),
                                    ) {
                                        // onLeaveRefresh restarts the live service on appScope, so
                                        // the restart is not tied to the Home tab's lifetime.
                                        HomeTabContent(
                                            homeNavStack = homeNavStack,
                                            circleService = circleService,
                                            circleUnreadService = circleUnreadService,
                                            liveUpdates = liveService.liveUpdates,
                                            eventService = eventService,
                                            userService = userService,
                                            offlineCacheService = offlineCacheService,
                                            onLeaveRefresh = {
                                                liveService.restart(appScope)
                                            },
                                        )
                                    }
                                }
                                // Unlike Home and Profile, Map gets no top padding, only the
                                // scaffold's bottom inset from the enclosing Surface.
                                AppScreen.Map -> {
                                    // Map screen extends edge-to-edge
                                    MapScreen(
                                        liveService = liveService,
                                        locationService = locationService,
                                        locationTracker = locationTracker,
                                        settings = settings,
                                        liveUpdates = liveService.liveUpdates,
                                        ownLocationFlow = ownLocationFlow,
                                        currentUser = authService.user,
                                    )
                                }
                                AppScreen.Profile -> {
                                    // The profile tab shows no content yet
                                    Box(modifier = Modifier.padding(top = innerPadding.calculateTopPadding())) {}
                                }
                            }

                        }
                    }
                }

                // ----- Full-screen route overlays for the Home tab -----
                if (currentTab == AppScreen.Home) {
                    // Adding a nullable element appends exitingRoute, or null if there is none,
                    // after the stack. For example, after backing out of a chat the stack is
                    // [Main] and exitingRoute is CircleChat(c), giving [Main, CircleChat(c)]. The
                    // chat overlay is then still drawn, but hidden so it slides out. Later entries
                    // are drawn on top in the Box.
                    val allRoutes = homeNavStack.stack + exitingRoute.value
                    allRoutes.forEach { route ->
                        if (route != null && route !is HomeRoute.Main) {
                            // Entrance animation flag: compose off-screen then animate in
                            var overlayVisible by remember { mutableStateOf(false) }
                            LaunchedEffect(route) {
                                overlayVisible = true
                            }
                            // An overlay is visible only once its entrance flag is set and it is
                            // not the route currently being exited.
                            FullscreenOverlay(visible = (route != exitingRoute.value) && overlayVisible) {
                                when (route) {
                                    is HomeRoute.CircleChat -> {
                                        // Each onBack below records the route as exiting before
                                        // popping, which gives the slide-out. The forward
                                        // callbacks push new routes on top of this one.
                                        CircleChatScreen(
                                            circle = route.circle,
                                            currentUser = authService.user,
                                            messageService = messageService,
                                            eventService = eventService,
                                            circleUnreadService = circleUnreadService,
                                            offlineCacheService = offlineCacheService,
                                            mlsGroupManager = mlsGroupManager,
                                            liveUpdates = liveService.liveUpdates,
                                            onBack = {
                                                setAndClearExitingRoute(route)
                                                homeNavStack.goBack()
                                            },
                                            onOpenJoinCodes = {
                                                homeNavStack.navigate(HomeRoute.CircleJoinCodes(route.circle))
                                            },
                                            onOpenEvents = {
                                                homeNavStack.navigate(HomeRoute.Events(route.circle))
                                            },
                                        )
                                    }
                                    is HomeRoute.CircleJoinCodes -> {
                                        // The join-code screen needs only the circle and the
                                        // circle service; back pops it with the exit animation.
                                        CircleJoinCodesScreen(
                                            circle = route.circle,
                                            circleService = circleService,
                                            onBack = {
                                                setAndClearExitingRoute(route)
                                                homeNavStack.goBack()
                                            },
                                        )
                                    }
                                    is HomeRoute.Events -> {
                                        // The event list pushes either a create screen or a detail
                                        // screen for the chosen event, both tied to this route's
                                        // circle.
                                        EventsScreen(
                                            circle = route.circle,
                                            eventService = eventService,
                                            offlineCacheService = offlineCacheService,
                                            liveUpdates = liveService.liveUpdates,
                                            onBack = {
                                                setAndClearExitingRoute(route)
                                                homeNavStack.goBack()
                                            },
                                            onCreateEvent = {
                                                homeNavStack.navigate(HomeRoute.CreateEvent(route.circle))
                                            },
                                            onOpenEvent = { event ->
                                                homeNavStack.navigate(HomeRoute.EventDetail(route.circle, event))
                                            },
                                        )
                                    }
                                    is HomeRoute.CreateEvent -> {
                                        // onCreated pops without recording an exiting route, so
                                        // after a successful create the screen is removed without
                                        // the slide-out, unlike onBack.
                                        CreateEventScreen(
                                            circle = route.circle,
                                            eventService = eventService,
                                            onBack = {
                                                setAndClearExitingRoute(route)
                                                homeNavStack.goBack()
                                            },
                                            onCreated = {
                                                homeNavStack.goBack()
                                            },
                                        )
                                    }
                                    is HomeRoute.EventDetail -> {
                                        // The non-null assertion relies on this branch being
                                        // composed only while a user is present. onDeleted pops
                                        // without the exit animation.
                                        EventDetailScreen(
                                            event = route.event,
                                            circle = route.circle,
                                            currentUserId = authService.user!!.id,
                                            eventService = eventService,
                                            userService = userService,
                                            offlineCacheService = offlineCacheService,
                                            liveUpdates = liveService.liveUpdates,
                                            onBack = {
                                                setAndClearExitingRoute(route)
                                                homeNavStack.goBack()
                                            },
                                            onEdit = {
                                                homeNavStack.navigate(HomeRoute.EditEvent(route.circle, route.event))
                                            },
                                            onDeleted = {
                                                homeNavStack.goBack()
                                            },
                                        )
                                    }
                                    is HomeRoute.EditEvent -> {
                                        // onUpdated replaces the stale detail screen. For example,
                                        // [Main, Events, EventDetail(e), EditEvent(e)] becomes
                                        // [Main, Events, EventDetail(e2)], so the detail shows the
                                        // returned event.
                                        EditEventScreen(
                                            event = route.event,
                                            circle = route.circle,
                                            eventService = eventService,
                                            onBack = {
                                                setAndClearExitingRoute(route)
                                                homeNavStack.goBack()
                                            },
                                            onUpdated = { updatedEvent ->
                                                homeNavStack.goBack() // pop EditEvent
                                                homeNavStack.goBack() // pop EventDetail
                                                homeNavStack.navigate(HomeRoute.EventDetail(route.circle, updatedEvent))
                                            },
                                        )
                                    }
                                    else -> {} // Main rendered in scaffold
                                }
                            }
                        }
                    }

                }
            }
        } else {
            // The switch to the tabbed UI happens when the login-state check at the top of
            // GalletraTheme changes, not through onLoginSuccess, which does nothing here.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                LoginScreen(
                    authService = authService,
                    onLoginSuccess = { },
                )

                // Debug: backend switcher on login screen
                if (isDebugBuild()) {
                    // On the login screen, the switcher sits in the top-end corner clear of the
                    // system bars, and its onApply runs nothing further.
                    DebugBackendSelectorButton(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .systemBarsPadding(),
                        onApply = { },
                    )
                }
            }
        }
    }
}

/**
 * Full-screen overlay that slides in from the right and fades in.
 *
 * When [visible] = false, the content slides out to the right and fades out.
 * When [visible] = true, the content slides in from right and fades in.
 */
@Composable
fun FullscreenOverlay(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    // Both slides use a 300 ms tween, which matches the delay used to clear exitingRoute; the
    // fades use their default specs.
    val animationSpec: FiniteAnimationSpec<IntOffset> = tween(300)
    // An initial offset of fullWidth starts the content just past the right edge. On a 1080 px
    // wide overlay, for example, it slides from x = 1080 to 0.
    val enter = slideInHorizontally(
        animationSpec = animationSpec,
        initialOffsetX = { fullWidth -> fullWidth },
    ) + fadeIn()
    val exit = slideOutHorizontally(
        animationSpec = animationSpec,
        targetOffsetX = { fullWidth -> fullWidth },
    ) + fadeOut()

    // AnimatedVisibility keeps the content composed until the exit animation ends, then removes
    // it.
    AnimatedVisibility(
        visible = visible,
        enter = enter,
        exit = exit,
    ) {
        // The opaque background Surface hides the scaffold and any lower overlays while this one
        // is shown.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            content()
        }
    }
}

/**
 * Makes sure the server holds a usable MLS key package for the current user and device. It reuses
 * an existing package only when local join-session state also exists; otherwise it generates and
 * registers a new one. It records the settings marker only when the package is confirmed reusable
 * or a registration succeeds, and failures are only logged.
 */
private suspend fun ensureMlsBootstrapKeyRegistered(
    authService: AuthService,
    mlsBootstrapRegistrationMutex: Mutex,
    settings: Settings,
    mlsService: MlsService,
) {
    val user = authService.user ?: return
    // With no user or no device id the function returns before taking the lock and leaves the
    // marker untouched.
    val deviceId = MlsCryptoBridge.getDeviceId() ?: return
    // The marker value joins user id and device id, so a user id of 42 on device d1 gives "42:d1".
    val bootstrapKey = "${user.id}:$deviceId"
    // The mutex keeps the login effect and the connection-event effect from registering at the
    // same time. A second caller waits, then checks the server again itself.
    mlsBootstrapRegistrationMutex.withLock {
        val previousBootstrap = settings.getStringOrNull(MLS_REGISTERED_BOOTSTRAP_KEY)
        // A marker for the same user and device stays in place, but the server lookup below still
        // runs either way.
        if (previousBootstrap != bootstrapKey) {
            // Drop a marker stored for another user or device.
            settings.remove(MLS_REGISTERED_BOOTSTRAP_KEY)
        }
        // Each return@withContext below leaves only this block, so the lock is released as the
        // function returns.
        withContext(Dispatchers.Default) {
            val existing = mlsService.listKeyPackages(
                userId = user.id,
                deviceId = deviceId,
                limit = 1,
            )
            val existingError = existing.exceptionOrNull()
            // When the lookup fails, the function returns without registering, and the marker
            // keeps its current state until the next connection event retries.
            if (existingError != null) {
                println("MLS key package lookup failed: ${existingError.message}")
                return@withContext
            }

            val remotePackageExists = existing.getOrThrow().isNotEmpty()
            val localJoinSessionState = MlsStateStore.getJoinSessions().isNotEmpty()
            // This is the only path that marks the key as registered without generating a new one.
            if (shouldReuseExistingBootstrapKey(remotePackageExists, localJoinSessionState)) {
                settings.putString(MLS_REGISTERED_BOOTSTRAP_KEY, bootstrapKey)
                return@withContext
            }

            // This case only logs, then falls through to rotation.
            if (remotePackageExists && !localJoinSessionState) {
                println("MLS key package exists remotely for $bootstrapKey but local join state is missing; rotating bootstrap package")
            }

            // The marker is only set again once a fresh key package is registered.
            settings.remove(MLS_REGISTERED_BOOTSTRAP_KEY)

            // A null payload means no package can be made now; the next connection event tries
            // again.
            val payload = MlsCryptoBridge.generateKeyPackagePayload()
            if (payload == null) {
                println("MLS key package generation unavailable for $bootstrapKey")
                return@withContext
            }

            // The request takes its device id from the generated payload, not from the deviceId
            // read at the start.
            val registerResult = mlsService.registerKeyPackage(
                RegisterMlsKeyPackageRequest(
                    deviceId = payload.deviceId,
                    keyPackage = payload.keyPackage,
                    ciphersuite = payload.ciphersuite,
                    credentialFingerprint = payload.credentialFingerprint,
                ),
            )
            // The marker is written only after the server accepts the new package.
            if (registerResult.isSuccess) {
                settings.putString(MLS_REGISTERED_BOOTSTRAP_KEY, bootstrapKey)
            } else {
                val registerError = registerResult.exceptionOrNull()
                println("MLS key package registration failed: ${registerError?.message}")
            }
        }
    }
}

/**
 * Syncs MLS artifacts for every circle the user belongs to, one circle at a time, on
 * Dispatchers.Default.
 */
private suspend fun syncAllCircleArtifacts(
    circleService: CircleService,
    mlsGroupManager: MlsGroupManager,
) {
    withContext(Dispatchers.Default) {
        // The outer catch covers a failed circle listing, and the inner one keeps a failure in one
        // circle from stopping the sync of the others. All errors are only logged, so startup and
        // reconnect handling carry on; a cancellation stops the sync.
        try {
            val circles = circleService.listMyCircles()
            circles.forEach { circle ->
                try {
                    // Each circle is synced under the scope name "circle" with its id. Calls run
                    // one after another, so a slow circle delays the ones after it.
                    mlsGroupManager.syncArtifacts("circle", circle.id)
                } catch (e: Throwable) {
                    // Catching Throwable would also catch CancellationException, so it is rethrown
                    // here; otherwise the remaining circles would keep syncing after the effect
                    // was cancelled.
                    if (e is CancellationException) throw e
                    println("MLS startup sync failed for circle ${circle.id}: ${e.message}")
                }
            }
        } catch (e: Throwable) {
            // Cancellation from listMyCircles or from a rethrow in the loop passes through here
            // and ends the sync; other errors stop only this attempt.
            if (e is CancellationException) throw e
            println("MLS startup circle sync skipped: ${e.message}")
        }
    }
}
