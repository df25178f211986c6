package dev.solnetor.galletra

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.russhwolf.settings.SharedPreferencesSettings
import dev.solnetor.galletra.push.PushNotificationManager
import dev.solnetor.galletra.service.GoogleAuthState

/**
 * The launcher activity: hosts App over the "app_settings" store that the workers, receivers and
 * the MLS bridge read too, and takes the sign-in redirect and notification taps.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = SharedPreferencesSettings(getSharedPreferences("app_settings", MODE_PRIVATE))
        handleIntent(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent { App(settings) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // The sign-in redirect arrives as galletra://auth?token=<jwt>
        val data = intent?.data
        if (data?.scheme == "galletra" && data.host == "auth") {
            data.getQueryParameter("token")?.let(GoogleAuthState::setToken)
        }
        PushNotificationManager.handleNotificationOpened(this, intent)
        PushNotificationManager.handleLocationSharePromptOpened(this, intent)
    }
}
