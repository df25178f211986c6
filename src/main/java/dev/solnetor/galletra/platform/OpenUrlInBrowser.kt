package dev.solnetor.galletra.platform

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import dev.solnetor.galletra.GalletraApp

/**
 * Opens the URL in the default browser. Started from the application context, so the intent needs
 * its own task; a device without a browser only logs.
 */
fun openUrlInBrowser(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        GalletraApp.appContext.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        println("No activity can open $url: ${e.message}")
    }
}
