/*
 * Cancels the prompt notification on every broadcast, and for the accept action adds the new user
 * to location sharing over HTTP in the background. onReceive reads the ids and calls goAsync so
 * the broadcast outlives onReceive. It launches handleAccept on a shared IO scope and finishes the
 * pending result whether the call succeeds or throws. handleAccept stops if no jwt token is
 * stored, then initializes Config and builds a client for the one sharing call.
 */
package dev.solnetor.galletra.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.createHttpClient
import dev.solnetor.galletra.service.LocationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles the location share prompt notification action.
 * If the user accepts, shares location with the new member.
 */
class LocationSharePromptReceiver : BroadcastReceiver() {

    private companion object {
        /**
         * SupervisorJob keeps one failed launch from cancelling the scope for later broadcasts.
         */
        val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives id 0, which is still passed to cancel.
        val notificationId = intent.getIntExtra(PushNotificationManager.EXTRA_LOCATION_PROMPT_NOTIFICATION_ID, 0)
        NotificationManagerCompat.from(context).cancel(notificationId)

        when (intent.action) {
            PushNotificationManager.ACTION_ACCEPT_SHARE -> {
                // Without a user id it returns before goAsync, so no pending result is left open.
                val newUserId = intent.getStringExtra(PushNotificationManager.EXTRA_NEW_USER_ID) ?: return
                val pendingResult = goAsync()
                receiverScope.launch {
                    try {
                        handleAccept(context, newUserId)
                    } catch (e: Exception) {
                        Log.w("GalletraPush", "Location share accept failed", e)
                    } finally {
                        // Runs on success or failure, so the async broadcast is always released.
                        pendingResult.finish()
                    }
                }
            }
        }
    }

    private suspend fun handleAccept(context: Context, newUserId: String) {
        val settings = PushRegistrar.settingsFromContext(context)
        val jwt = settings.getStringOrNull("jwt_token")
        if (jwt.isNullOrBlank()) return
        Config.init(settings)

        val client = createHttpClient(settings)
        val locationService = LocationService(client)
        // use closes the client even if addToSharing throws.
        client.use {
            locationService.addToSharing(newUserId)
        }
    }
}
