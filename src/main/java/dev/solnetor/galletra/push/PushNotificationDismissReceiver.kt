package dev.solnetor.galletra.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the delete intent of a message notification, so a swiped-away conversation forgets its
 * notification history.
 */
class PushNotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PushNotificationManager.handleNotificationDismissed(context, intent)
    }
}
