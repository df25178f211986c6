package dev.solnetor.galletra

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The app's start on this machine, done the way its host does it, under Robolectric: the host creates
 * GalletraApp (from the manifest), supplies the AndroidKeyStore provider, points the app at the
 * backend (`-Dgalletra.backend`, default the stand-in server's http://localhost:8080), launches
 * MainActivity, lets it settle and writes what the screen shows to target/screenshots/start.png.
 * Not part of the test run: `mvn -B test -Dtest=AppStart` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("debug_base_url", System.getProperty("galletra.backend", "http://localhost:8080")).apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppStart: screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
    }
}
