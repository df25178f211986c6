/*
 * Receives Firebase token refreshes and data pushes. A new token is handed to PushRegistrar to
 * store and sync. A location_share_prompt push becomes an in-app event when the app is in the
 * foreground on the map screen, and a system notification otherwise. Any other push that carries a
 * message id is passed to PushRegistrar.enqueueWakeWork with its payload version.
 */
package dev.solnetor.galletra.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dev.solnetor.galletra.AppVisibilityTracker

class GalletraFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val settings = PushRegistrar.settingsFromContext(applicationContext)
        PushRegistrar.storeLatestToken(settings, token)
        PushRegistrar.syncTokenAsync(settings, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // A missing type becomes an empty string, which routes the push to the message branch
        // below.
        val type = message.data["type"].orEmpty()
        if (type == "location_share_prompt") {
            // Prompts lacking the new user's id or name are dropped silently. The avatar URL is
            // optional, and a missing circle name becomes empty.
            val newUserId = message.data["newUserId"] ?: return
            val newUsername = message.data["newUsername"] ?: return
            val newUserAvatarUrl = message.data["newUserAvatarUrl"]
            val circleName = message.data["circleName"].orEmpty()

            // Both conditions must hold: an app in the foreground on any other screen still gets a
            // system notification.
            val isForegroundOnMap = AppVisibilityTracker.isAppInForeground && LocationSharePromptState.isMapScreenActive
            if (isForegroundOnMap) {
                Log.d("GalletraPush", "Location share prompt while foreground on map, emitting in-app event")
                LocationSharePromptState.emit(newUserId, newUsername, newUserAvatarUrl, circleName)
            } else {
                PushNotificationManager.showLocationSharePromptNotification(
                    applicationContext,
                    newUserId,
                    newUsername,
                    newUserAvatarUrl,
                    circleName
                )
            }
            return
        }

        // Accepts either camelCase or snake_case keys. A missing or blank id ends handling with
        // only a warning.
        val messageId = message.data["messageId"] ?: message.data["message_id"]
        if (messageId.isNullOrBlank()) {
            Log.w("GalletraPush", "Ignoring data push without messageId")
            return
        }
        Log.w("GalletraPush", "Received push for messageId: $messageId, enqueueing work")
        // The payload version, if present under either key spelling, is passed along and may be
        // null.
        PushRegistrar.enqueueWakeWork(
            applicationContext,
            messageId,
            message.data["payloadVersion"] ?: message.data["payload_version"]
        )
    }
}
