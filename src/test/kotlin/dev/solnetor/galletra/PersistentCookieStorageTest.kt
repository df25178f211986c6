/*
 * Checks the persistent cookie storage against the app's settings file. A cookie added through one
 * storage instance must be readable by a fresh instance over the same settings, as after a
 * restart. Concurrent adds from several threads must not lose entries.
 */
package dev.solnetor.galletra

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.SharedPreferencesSettings
import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.http.parseServerSetCookieHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class) // the cookies are kept in SharedPreferences
class PersistentCookieStorageTest {
    /**
     * The same preferences file the app keeps its settings in.
     */
    private val settings =
        SharedPreferencesSettings(ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("app_settings", Context.MODE_PRIVATE))
    private val url = Url("http://127.0.0.1:8080/auth/me")

    @Test
    fun aSessionCookieComesBackAfterARestartAsTheServerSetIt() = runBlocking {
        // Writes through one instance and reads through a second, so the cookie can only come from
        // the persisted settings.
        PersistentCookieStorage(settings).addCookie(url, parseServerSetCookieHeader("session=abc; Path=/; HttpOnly"))
        val cookie = PersistentCookieStorage(settings).get(url).single()
        assertEquals("abc", cookie.value)
        // The header had no Max-Age, and the stored cookie must not have gained one.
        assertNull(cookie.maxAge)
    }

    @Test
    fun concurrentRequestsKeepEveryCookie() = runBlocking {
        // Four coroutines on the Default pool each add 50 uniquely named cookies (c1-0 to c4-49)
        // and read between adds: 4 × 50 = 200.
        val storage = PersistentCookieStorage(settings)
        (1..4).map { t -> launch(Dispatchers.Default) { repeat(50) { storage.addCookie(url, Cookie("c$t-$it", "v")); storage.get(url) } } }.joinAll()
        // A lost update in any concurrent write would leave fewer than 200.
        assertEquals(200, storage.get(url).size)
        // A new instance sees all 200 too, so every write also reached the settings.
        assertEquals(200, PersistentCookieStorage(settings).get(url).size)
    }
}
