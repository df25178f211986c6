package dev.solnetor.galletra

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.performClick
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : AppTest() {
    @Test
    fun startsOnLoginAndSignsInThroughTheBrowserRedirect() {
        val activity = launch()
        waitForText("Sign in with Google").performClick()

        // The button opens the backend's sign-in page in the browser
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("$baseUrl/auth/google/login", browser.dataString)

        // The stand-in signs "alice" in and redirects into the app, which hands the token to the login screen
        val redirect = (URL("${browser.dataString}?user=alice").openConnection() as HttpURLConnection)
            .apply { instanceFollowRedirects = false }.getHeaderField("Location")
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))

        waitForText("Circles")
        assertTrue(hasText("Map") && hasText("Home") && hasText("Profile"))
        assertTrue(settings.getBoolean("isLoggedIn", false))
    }
}
