package dev.solnetor.galletra.location

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import dev.solnetor.galletra.R

/**
 * Foreground service of type location, started and stopped by LocationTracker; its ongoing
 * notification keeps location fixes allowed while the app is in the background.
 */
class LocationForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel(this)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_tiny)
            .setContentTitle("Sharing your location")
            .setContentText("Your location is shared with the people you chose")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Not restarted by the system: tracking lives in the app process and is gone with it.
        return START_NOT_STICKY
    }

    companion object {
        const val CHANNEL_ID = "location-sharing"
        private const val NOTIFICATION_ID = 0x10CA

        /** Creating an existing channel again is a no-op, so this runs at app start and before each start. */
        fun ensureChannel(context: Context) {
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName("Location sharing")
                    .build(),
            )
        }
    }
}
