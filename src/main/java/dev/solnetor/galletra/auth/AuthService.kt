/*
 * Keeps the login flag and current user in Compose state, backed by Settings keys so both survive
 * restarts. A Google callback stores the token, then fetches the user from the server. Only a
 * successful fetch sets the logged-in flag and syncs the push token. Profile fetches and updates
 * both go through persistUser, so the in-memory user and its stored JSON change together. Logout
 * clears the stored keys and push token, then resets the state.
 */
package dev.solnetor.galletra.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.russhwolf.settings.Settings

import dev.solnetor.galletra.Config
import dev.solnetor.galletra.core.push.clearPushToken
import dev.solnetor.galletra.core.push.syncPushTokenIfAvailable
import dev.solnetor.galletra.profile.User

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AuthService(
    private val client: HttpClient,
    private val settings: Settings
) {
    /**
     * ignoreUnknownKeys lets stored user JSON that carries extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    var isLoggedIn: MutableState<Boolean> = mutableStateOf(settings.getBoolean("isLoggedIn", false))
    /**
     * This runs at construction and calls loadUserFromSettings, which reads json, so json must
     * stay declared above this line.
     */
    var user by mutableStateOf<User?>(loadUserFromSettings())

    private fun loadUserFromSettings(): User? {
        val jsonString = settings.getString("user_json", "")
        // A missing key falls back to "", so no parse is attempted.
        if (jsonString.isBlank()) return null
        return try {
            json.decodeFromString<User?>(jsonString)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun persistUser(user: User) {
        this.user = user
        settings.putString("user_json", json.encodeToString(user))
    }

    val googleLoginUrl: String
        get() = "${Config.baseUrl}/auth/google/login"

    suspend fun init() {
        // If the refresh fails, isLoggedIn stays true and the cached user is kept.
        if (isLoggedIn.value) {
            try {
                fetchCurrentUser()?.let {
                    syncPushTokenIfAvailable(settings)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    suspend fun handleGoogleCallback(token: String): Boolean {
        GoogleAuthState.resetToken()
        return try {
            settings.putString("jwt_token", token)
            val me = fetchCurrentUser()
            // A null result covers both a non-2xx response and a request that threw inside
            // fetchCurrentUser.
            if (me != null) {
                settings.putBoolean("isLoggedIn", true)
                isLoggedIn.value = true
                syncPushTokenIfAvailable(settings)
                true
            } else {
                // Drops a token the server did not accept, so it is not kept for later requests.
                settings.remove("jwt_token")
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            settings.remove("jwt_token")
            false
        }
    }

    suspend fun fetchCurrentUser(): User? {
        try {
            val response = client.get("${Config.baseUrl}/auth/me") {
                contentType(ContentType.Application.Json)
            }
            // A non-2xx status returns null and leaves the stored user unchanged.
            if (response.status.value !in 200..299) return null
            val user = response.body<User>()
            persistUser(user)
            return user
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    suspend fun updateProfile(username: String, bio: String): User? {
        try {
            val response = client.put("${Config.baseUrl}/users/me") {
                contentType(ContentType.Application.Json)
                setBody(UpdateProfileRequest(username, bio))
            }
            // On failure the stored and in-memory user stay as they were.
            if (response.status.value !in 200..299) return null
            val user = response.body<User>()
            persistUser(user)
            return user
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun logout() {
        // Settings are cleared before the state is reset.
        settings.remove("isLoggedIn")
        settings.remove("user_json")
        settings.remove("jwt_token")
        clearPushToken(settings)
        user = null
        isLoggedIn.value = false
    }
}
