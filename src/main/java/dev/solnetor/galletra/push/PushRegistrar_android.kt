/*
 * Keeps the device's FCM token stored in settings and registered with the backend, and queues
 * background work for encrypted pushes. A fetched token is saved, then posted from a background IO
 * scope only when a JWT is stored and the token differs from the last one the backend accepted. A
 * 2xx reply records it as last synced. A random installation ID is created once and sent with each
 * registration. Clearing removes both stored tokens, so the next token gets synced again, then
 * asks Firebase to delete its token.
 */
package dev.solnetor.galletra.push

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessaging
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import dev.solnetor.galletra.GalletraApp
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.createHttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val SETTINGS_NAME = "app_settings"
private const val FCM_TOKEN_KEY = "push_fcm_token"
private const val LAST_SYNCED_FCM_TOKEN_KEY = "push_last_synced_fcm_token"
private const val DEVICE_ID_KEY = "push_device_id"

/**
 * SupervisorJob keeps one failed registration from cancelling the scope for later launches.
 */
private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

internal object PushRegistrar {
    fun settingsFromContext(context: Context): Settings {
        val prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
        return SharedPreferencesSettings(prefs)
    }

    fun storeLatestToken(settings: Settings, token: String) {
        settings.putString(FCM_TOKEN_KEY, token)
    }

    fun latestToken(settings: Settings): String? =
        settings.getStringOrNull(FCM_TOKEN_KEY)

    fun syncStoredToken(settings: Settings) {
        val token = latestToken(settings) ?: return
        syncTokenAsync(settings, token)
    }

    fun syncTokenAsync(settings: Settings, token: String) {
        // With no stored JWT nothing is sent, and the token stays unsynced until a later call such
        // as syncStoredToken.
        val jwt = settings.getStringOrNull("jwt_token") ?: return
        val lastSynced = settings.getStringOrNull(LAST_SYNCED_FCM_TOKEN_KEY)
        // Nothing to do when this token was already registered
        if (lastSynced == token && jwt.isNotBlank()) return

        // The request runs on the IO scope, so this method returns before registration finishes.
        pushScope.launch {
            registerTokenWithBackend(settings, token)
        }
    }

    fun getOrCreateInstallationId(settings: Settings): String {
        // A blank stored ID counts as missing and is replaced, so every later call returns the
        // same generated ID.
        return settings.getStringOrNull(DEVICE_ID_KEY)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { deviceId ->
                settings.putString(DEVICE_ID_KEY, deviceId)
            }
    }

    fun enqueueWakeWork(context: Context, messageId: String, payloadVersion: String?) {
        val request = OneTimeWorkRequestBuilder<EncryptedPushWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(
                workDataOf(
                    EncryptedPushWorker.KEY_MESSAGE_ID to messageId,
                    EncryptedPushWorker.KEY_PAYLOAD_VERSION to payloadVersion,
                ),
            )
            .addTag("encrypted-push")
            .build()

        // Work is unique per message ID, and KEEP ignores a repeat enqueue while one is pending. A
        // second push for message "m1" therefore queues no second worker.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "encrypted-push-$messageId",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    private suspend fun registerTokenWithBackend(settings: Settings, token: String) {
        Config.init(settings)
        val httpClient = createHttpClient(settings)
        try {
            val response = httpClient.post("${Config.baseUrl}/fcm-tokens") {
                contentType(ContentType.Application.Json)
                setBody(
                    FcmTokenRegistrationRequest(
                        token = token,
                        platform = "android",
                        deviceId = getOrCreateInstallationId(settings),
                    ),
                )
            }
            // Only a 2xx status marks the token as synced. Other statuses and exceptions leave the
            // marker unchanged, so the same token is sent again on the next sync.
            if (response.status.value in 200..299) {
                settings.putString(LAST_SYNCED_FCM_TOKEN_KEY, token)
            } else {
                Log.w("GalletraPush", "FCM token sync failed with ${response.status.value}")
            }
        } catch (e: Exception) {
            Log.w("GalletraPush", "FCM token sync failed", e)
        } finally {
            httpClient.close()
        }
    }
}

actual fun syncPushTokenIfAvailable(settings: Settings) {
    // Firebase is only queried once the app context exists; before that the call does nothing.
    if (!GalletraApp.hasAppContext()) return

    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (!task.isSuccessful) {
            Log.w("GalletraPush", "Failed to retrieve FCM token", task.exception)
            return@addOnCompleteListener
        }

        // A null result ends the callback without storing or syncing anything.
        val token = task.result ?: return@addOnCompleteListener
        PushRegistrar.storeLatestToken(settings, token)
        PushRegistrar.syncTokenAsync(settings, token)
    }
}

actual fun clearPushToken(settings: Settings) {
    settings.remove(FCM_TOKEN_KEY)
    // Dropping the last-synced marker makes the next token register with the backend even if
    // Firebase returns the same value.
    settings.remove(LAST_SYNCED_FCM_TOKEN_KEY)

    // Local settings are cleared even when Firebase cannot be reached, because the removals run
    // before this check.
    if (GalletraApp.hasAppContext()) {
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("GalletraPush", "Failed to delete FCM token", task.exception)
            } else {
                Log.i("GalletraPush", "FCM token deleted successfully")
            }
        }
    }
}
