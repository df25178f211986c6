/*
 * Android implementation of push token handling: it fetches the current FCM token asynchronously
 * and hands it to PushRegistrar to store and then sync. Clearing wipes the stored token keys
 * before asking Firebase to delete the token.
 */
package dev.solnetor.galletra.core.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.russhwolf.settings.Settings
import dev.solnetor.galletra.GalletraApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val SETTINGS_NAME = "app_settings"

private const val DEVICE_ID_KEY = "push_device_id"
private const val FCM_TOKEN_KEY = "push_fcm_token"
private const val LAST_SYNCED_FCM_TOKEN_KEY = "push_last_synced_fcm_token"

private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


/**
 * The call returns at once, and the token arrives later in the completion listener. The listener
 * stores the token before starting the sync, so it is recorded before any sync is attempted.
 */
actual fun syncPushTokenIfAvailable(settings: Settings) {
    if (!GalletraApp.hasAppContext()) {
        return
    }

    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (!task.isSuccessful) {
            Log.w("GalletraPush", "Failed to retrieve FCM token", task.exception)
            return@addOnCompleteListener
        }

        // If the task succeeds but the result is null, it is ignored silently and nothing is
        // stored or synced.
        val token = task.result ?: return@addOnCompleteListener
        PushRegistrar.storeLatestToken(settings, token)
        PushRegistrar.syncTokenAsync(settings, token)
    }
}

/**
 * The local keys are removed even without an app context, so stored state is cleared whether or
 * not the Firebase deletion runs.
 */
actual fun clearPushToken(settings: Settings) {
    // Clear local storage
    settings.remove(FCM_TOKEN_KEY)
    settings.remove(LAST_SYNCED_FCM_TOKEN_KEY)
    
    // Delete token from Firebase
    if (GalletraApp.hasAppContext()) {
        // The deletion result is only logged, and on failure the local keys are already gone.
        FirebaseMessaging.getInstance().deleteToken()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.i("GalletraPush", "FCM token deleted successfully")
                } else {
                    Log.w("GalletraPush", "Failed to delete FCM token", task.exception)
                }
            }
    }
}
