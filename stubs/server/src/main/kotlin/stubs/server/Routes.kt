// Stand-in for the app's backend: HTTP routes and the live websocket (paths at the root, as under Config.baseUrl).
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLQueryComponent
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/** Where the sign-in stand-in sends the browser back to: the app's deep link with the token. */
internal const val AUTH_DEEP_LINK = "galletra://auth"

internal fun Application.stubModule(store: Store, hub: LiveHub) {
    install(ContentNegotiation) { json(StubJson) }
    install(WebSockets)
    routing { StubApi(store, hub).apply { routes() } }
}

private class StubApi(private val store: Store, private val hub: LiveHub) {

    /** Runs [block] for the signed-in caller and answers its result: [status] with the JSON body, or 204 for Unit. */
    private suspend inline fun <reified T : Any> RoutingContext.authed(
        status: HttpStatusCode = HttpStatusCode.OK,
        block: (me: String) -> T,
    ) {
        val result = try {
            val me = store.userForToken(bearerToken()) ?: unauthorized()
            block(me.id)
        } catch (e: ApiException) {
            return call.respond(e.status, ErrorDto(e.message ?: e.status.description))
        } catch (e: BadRequestException) {
            return call.respond(HttpStatusCode.BadRequest, ErrorDto(e.message ?: "bad request"))
        } catch (e: ContentTransformationException) {
            return call.respond(HttpStatusCode.BadRequest, ErrorDto(e.message ?: "bad request body"))
        }
        if (result is Unit) call.respond(HttpStatusCode.NoContent) else call.respond(status, result)
    }

    private fun RoutingContext.bearerToken(): String? =
        call.request.headers[HttpHeaders.Authorization]?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()

    private fun RoutingContext.path(name: String): String = call.parameters[name] ?: badRequest("missing $name")

    private fun RoutingContext.query(name: String): String? = call.request.queryParameters[name]?.takeIf { it.isNotBlank() }

    private fun RoutingContext.longQuery(name: String): Long? =
        query(name)?.let { it.toLongOrNull()?.takeIf { n -> n >= 0 } ?: badRequest("$name must be a number >= 0") }

    private fun RoutingContext.limitQuery(): Int? = longQuery("limit")?.coerceAtMost(1000)?.toInt()

    private fun RoutingContext.beforeQuery() = query("before")?.let(::parseInstant)

    fun Route.routes() {
        authRoutes()
        circleRoutes()
        messageRoutes()
        eventRoutes()
        locationRoutes()
        post("/fcm-tokens") { authed { store.registerFcmToken(it, call.receive()) } }
        mlsRoutes()
        liveRoute()
    }

    private fun Route.authRoutes() {
        get("/auth/google/login") {
            val user = query("user")
            if (user == null) {
                call.respondText(LOGIN_FORM, ContentType.Text.Html)
                return@get
            }
            val token = try {
                store.signIn(user)
            } catch (e: ApiException) {
                return@get call.respond(e.status, ErrorDto(e.message ?: "bad request"))
            }
            call.respondRedirect("$AUTH_DEEP_LINK?token=${token.encodeURLQueryComponent()}", permanent = false)
        }
        get("/auth/me") { authed { store.user(it) } }
        get("/users/{id}") { authed { store.user(path("id")) } }
    }

    private fun Route.circleRoutes() = route("/circles") {
        get { authed { store.myCircles(it) } }
        post { authed(HttpStatusCode.Created) { store.createCircle(it, call.receive()) } }
        post("/join") { authed { store.joinCircle(it, call.receive()) } }
        get("/{id}/join-codes") { authed { store.joinCodes(it, path("id")) } }
        post("/{id}/join-codes") { authed(HttpStatusCode.Created) { store.createJoinCode(it, path("id")) } }
        post("/{id}/leave") { authed { store.leaveCircle(it, path("id")) } }
        delete("/{id}") { authed { store.deleteCircle(it, path("id")) } }
    }

    private fun Route.messageRoutes() = route("/messages") {
        get("/circle/{id}") {
            authed { store.circleMessages(it, path("id"), limitQuery() ?: 40, beforeQuery()) }
        }
        post("/circle/{id}") { authed(HttpStatusCode.Created) { store.postCircleMessage(it, path("id"), call.receive()) } }
        get("/direct/{id}") {
            authed { store.directMessages(it, path("id"), limitQuery() ?: 40, beforeQuery()) }
        }
        post("/direct/{id}") { authed(HttpStatusCode.Created) { store.postDirectMessage(it, path("id"), call.receive()) } }
        put("/{id}") { authed { store.editMessage(it, path("id"), call.receive()) } }
        delete("/{id}") { authed { store.deleteMessage(it, path("id")) } }
        get("/notification-envelope/{id}") { authed { store.notificationEnvelope(it, path("id")) } }
    }

    private fun Route.eventRoutes() = route("/events") {
        get { authed { store.events(it, query("circleId")) } }
        post { authed(HttpStatusCode.Created) { store.createEvent(it, call.receive()) } }
        get("/{id}") { authed { store.event(it, path("id")) } }
        put("/{id}") { authed { store.updateEvent(it, path("id"), call.receive()) } }
        delete("/{id}") { authed { store.deleteEvent(it, path("id")) } }
        post("/{id}/{action}") { authed { store.attendance(it, path("id"), path("action")) } }
    }

    private fun Route.locationRoutes() = route("/location") {
        post("/update") { authed { store.updateLocation(it, call.receive()) } }
        get("/visible") { authed { store.visibleLocations(it) } }
        get("/sharing") { authed { store.sharing(it) } }
        put("/sharing") { authed { store.replaceSharing(it, call.receive()) } }
        post("/sharing/add") { authed { store.addSharing(it, call.receive()) } }
        get("/shareable-users") { authed { store.shareableUsers(it) } }
    }

    private fun Route.mlsRoutes() = route("/mls") {
        post("/key-packages") { authed(HttpStatusCode.Created) { store.registerKeyPackage(it, call.receive()) } }
        get("/key-packages/{userId}") {
            authed { store.keyPackages(path("userId"), query("deviceId"), limitQuery()) }
        }
        route("/conversations/{type}/{id}/artifacts") {
            post {
                authed(HttpStatusCode.Created) { store.publishArtifact(it, path("type"), path("id"), call.receive()) }
            }
            get {
                authed { store.artifacts(it, path("type"), path("id"), longQuery("afterSequence"), limitQuery()) }
            }
        }
    }

    /** `/live/ws?token=`: 401 before the upgrade without a valid token; then frames for this user, in order. */
    private fun Route.liveRoute() = route("/live/ws") {
        install(createRouteScopedPlugin("LiveAuth") {
            onCall { call ->
                if (store.userForToken(call.request.queryParameters["token"]) == null) {
                    call.respond(HttpStatusCode.Unauthorized, ErrorDto("missing or unknown token"))
                }
            }
        })
        webSocket {
            val user = store.userForToken(call.request.queryParameters["token"])
                ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
            val connection = LiveConnection(user.id)
            hub.add(connection)
            val writer = launch {
                for (frame in connection.outbox) send(Frame.Text(frame))
                // The hub closed the outbox (reset/stop): end the socket so the client reconnects.
                close(CloseReason(CloseReason.Codes.GOING_AWAY, "server state reset"))
            }
            try {
                for (frame in incoming) {
                    if (frame !is Frame.Text) continue
                    val command = runCatching { StubJson.decodeFromString<LiveCommand>(frame.readText()) }.getOrNull()
                    when (command?.type) {
                        "subscribeLocation" -> {
                            connection.locationSubscribed = true
                            // Start the subscriber off with the last known locations it may see.
                            for (location in store.visibleLocations(user.id)) {
                                val update = LocationFrame(
                                    userId = location.userId, lat = location.lat, lng = location.lng,
                                    updatedAt = location.updatedAt,
                                )
                                connection.outbox.trySend(StubJson.encodeToString(update))
                            }
                        }
                        "unsubscribeLocation" -> connection.locationSubscribed = false
                    }
                }
            } finally {
                writer.cancel()
                hub.remove(connection)
            }
        }
    }
}

private val LOGIN_FORM = """
    <!doctype html>
    <html><head><meta charset="utf-8"><title>Sign in (stand-in)</title></head>
    <body>
      <h1>Sign in</h1>
      <p>Stand-in for Google sign-in: any name signs in (the user is created on first use).</p>
      <form method="get">
        <label>User name <input name="user" required autofocus></label>
        <button type="submit">Sign in</button>
      </form>
    </body></html>
""".trimIndent()
