package dev.solnetor.galletra

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.SharedPreferencesSettings
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.StubServer
import stubs.server.tokenFor

/**
 * Runs the app as its host would: the stand-in backend on a free localhost port as `debug_base_url`,
 * the keystore stand-in registered, and MainActivity launched through Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    /**
     * The rule is empty and launches no activity itself, so it works with whatever launch() builds
     * through Robolectric.
     */
    @get:Rule val compose = createEmptyComposeRule()

    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so it is built only once the application context exists; it opens the same preferences
     * file that holds debug_base_url and the session keys.
     */
    protected val settings by lazy { SharedPreferencesSettings(app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)) }
    protected val baseUrl get() = "http://127.0.0.1:$port"
    /**
     * JUnit makes a new instance per test, so this list only ever holds the controllers of the
     * current test.
     */
    private val activities = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startBackend() {
        AndroidKeyStoreStandIn.install()
        StubServer.reset()
        settings.putString("debug_base_url", baseUrl)
    }

    @After
    fun closeActivities() = activities.forEach { it.pause().stop().destroy() }

    /** Stores a session for [username] as a finished sign-in would; returns the user's JSON. */
    protected fun signedInAs(username: String): JsonElement {
        // The /auth/me call runs before anything is stored, so a failing call throws and leaves
        // the settings untouched.
        val token = StubServer.tokenFor(username)
        val me = call("GET", "/auth/me", token)
        settings.putString("jwt_token", token)
        settings.putString("user_json", me.toString())
        settings.putBoolean("isLoggedIn", true)
        return me
    }

    /**
     * setup() takes the activity through create, start and resume, so its composition exists once
     * this returns.
     */
    protected fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities += it }

    /** Waits until a node with this text (a substring) shows, then returns it. */
    protected fun waitForText(text: String, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        // Polls the semantics tree until a match exists and throws once timeoutMs passes. The
        // unmerged tree lets text inside a button or row be found on its own.
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        // With a substring match, several nodes can qualify ("Chess" also matches "Chess club"),
        // and only the first is returned.
        return compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true)[0]
    }

    /**
     * Checks once without waiting, so it suits assertions made after a waitForText has already
     * synced the UI.
     */
    protected fun hasText(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** A REST call to the stand-in backend as another client would make it. */
    fun call(method: String, path: String, token: String, body: String? = null): JsonElement {
        // Every request sends the bearer token and a JSON content type, and requests with no body
        // use an empty publisher.
        val request = HttpRequest.newBuilder(URI.create(baseUrl + path))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status outside 200..299 throws an IllegalStateException that names the method, path,
        // status and body.
        check(response.statusCode() in 200..299) { "$method $path -> ${response.statusCode()} ${response.body()}" }
        // A blank body, such as a 204 reply, is parsed as the JSON literal null instead of
        // failing.
        return Json.parseToJsonElement(response.body().ifBlank { "null" })
    }

    companion object {
        private val http: HttpClient = HttpClient.newHttpClient()
        val port: Int by lazy { StubServer.start(0) }
    }
}
