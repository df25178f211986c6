/*
 * Holds the login flag and the current user as Compose state backed by persistent settings, and
 * restores both at construction from the stored flag and the cached user JSON.
 * handleGoogleCallback stores a token, fetches /auth/me, and on success sets the flag and syncs
 * the push token. init re-fetches the user at startup when already logged in. fetchCurrentUser is
 * the shared fetch path: it refreshes the cached JSON but leaves updating the state to its
 * callers, and logout clears the same settings keys.
 */
package dev.solnetor.galletra.service

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.russhwolf.settings.Settings
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.model.User
import dev.solnetor.galletra.push.clearPushToken
import dev.solnetor.galletra.push.syncPushTokenIfAvailable
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AuthService(
    private val client: HttpClient,
    private val settings: Settings
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Read once from settings at construction; handleGoogleCallback and logout keep the stored
     * flag and this state in step.
     */
    var isLoggedIn: MutableState<Boolean> = mutableStateOf(settings.getBoolean("isLoggedIn", false))

    /**
     * Must stay below json: properties initialize in declaration order, and loadUserFromSettings
     * reads json.
     */
    private val userState = mutableStateOf(loadUserFromSettings())

    private fun loadUserFromSettings(): User? {
        val userJson = settings.getString("user_json", "")
        // A missing key or blank value means no cached user; corrupt JSON below also yields null
        // instead of failing construction.
        if (userJson.isBlank()) return null
        return try {
            json.decodeFromString<User?>(userJson)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    var user: User?
        get() = userState.value
        set(value) { userState.value = value }

    val googleLoginUrl: String
        get() = "${Config.baseUrl}/auth/google/login"

    suspend fun init() {
        if (isLoggedIn.value) {
            try {
                val freshlyFetchedUser = fetchCurrentUser()
                // A null fetch leaves the cached user from settings in place rather than clearing
                // it.
                if (freshlyFetchedUser != null) {
                    user = freshlyFetchedUser
                    syncPushTokenIfAvailable(settings)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    suspend fun handleGoogleCallback(token: String): Boolean {
        GoogleAuthState.resetToken()
        try {
            // Written before the /auth/me request and removed at the end whenever no user is
            // obtained, so a rejected token is not kept.
            settings.putString("jwt_token", token)
            val fetchedUser = fetchCurrentUser()
            if (fetchedUser != null) {
                user = fetchedUser
                settings.putBoolean("isLoggedIn", true)
                isLoggedIn.value = true
                syncPushTokenIfAvailable(settings)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        settings.remove("jwt_token")
        return false
    }

    suspend fun fetchCurrentUser(): User? {
        val urlString = "${Config.baseUrl}/auth/me"
        val response: HttpResponse = try {
            client.get(urlString) {
                contentType(ContentType.Application.Json)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        
        return try {
            // A non-2xx status such as 401 returns null without touching the cache; only a
            // successfully decoded user overwrites user_json.
            if (response.status.value !in 200..299) return null
            val fetchedUser: User = response.body()
            settings.putString("user_json", json.encodeToString(fetchedUser))
            fetchedUser
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun logout() {
        settings.remove("isLoggedIn")
        settings.remove("user_json")
        settings.remove("jwt_token")
        // Runs after the settings keys are removed and before the in-memory state is reset, so
        // observers of isLoggedIn see false only once the push token is cleared.
        clearPushToken(settings)
        user = null
        isLoggedIn.value = false
    }
}
