package dev.solnetor.galletra

import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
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
 * GalletraApp (from the manifest), supplies the AndroidKeyStore provider, runs the manifest's content
 * providers in their init order (FirebaseInitProvider, androidx-startup's InitializationProvider, ...),
 * points the app at the backend (`-Dgalletra.backend`, default the stand-in server's
 * http://localhost:8080), launches MainActivity, with the link a browser hands over
 * (`-Dgalletra.link`, e.g. the sign-in redirect galletra://auth?token=...) as its intent's data when
 * given, lets it settle and writes what the screen shows to target/screenshots/start.png.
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
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .sortedByDescending { it.initOrder }
            .forEach { info ->
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
            }
        val intent = System.getProperty("galletra.link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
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
