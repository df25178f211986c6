/*
 * Counts started activities to report whether any app screen is visible. It only works once
 * registered as an activity lifecycle callback, so that each start and stop reaches the shared
 * counter.
 */
package dev.solnetor.galletra

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.util.concurrent.atomic.AtomicInteger

object AppVisibilityTracker :
    Application.ActivityLifecycleCallbacks {

    private val startedActivities = AtomicInteger(0)

    val isAppInForeground: Boolean
        get() = startedActivities.get() > 0

    override fun onActivityStarted(activity: Activity) {
        startedActivities.incrementAndGet()
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamps at zero, so a stop without a matching start never drives the count negative.
        startedActivities.updateAndGet { n -> if (n > 0) n - 1 else 0 }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
