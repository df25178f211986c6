/*
 * Application entry point that keeps the application context for global access, starts visibility
 * tracking and creates the push and location notification channels at process start. It also
 * supplies the app-wide Coil image loader.
 */
package dev.solnetor.galletra

import android.app.Application
import android.content.Context

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.allowHardware

import dev.solnetor.galletra.location.LocationForegroundService
import dev.solnetor.galletra.push.PushNotificationManager

class GalletraApp : Application(), SingletonImageLoader.Factory {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        registerActivityLifecycleCallbacks(AppVisibilityTracker)
        PushNotificationManager.ensureChannel(applicationContext)
        LocationForegroundService.ensureChannel(applicationContext)
    }

    /**
     * Builds the singleton loader Coil uses, with hardware bitmaps turned off.
     */
    override fun newImageLoader(context: Context): ImageLoader {
        return ImageLoader.Builder(context)
            .allowHardware(false)
            .build()
    }

    companion object {
        /** Application context, set in onCreate. */
        lateinit var appContext: Context
            private set

        /**
         * Lets callers check before reading appContext, since reading a lateinit property before
         * onCreate sets it throws.
         */
        fun hasAppContext(): Boolean = ::appContext.isInitialized
    }
}
