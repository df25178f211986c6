package dev.solnetor.galletra

import com.russhwolf.settings.Settings
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.bearerAuth
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The client every service and worker uses: JSON bodies, websockets, cookies kept in settings and
 * the stored JWT sent as a bearer token, read per request so a new sign-in takes effect at once.
 */
fun createHttpClient(settings: Settings): HttpClient = HttpClient {
    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true })
    }
    install(WebSockets)
    install(HttpCookies) {
        storage = PersistentCookieStorage(settings)
    }
    defaultRequest {
        settings.getStringOrNull("jwt_token")?.takeIf { it.isNotBlank() }?.let { bearerAuth(it) }
    }
}
