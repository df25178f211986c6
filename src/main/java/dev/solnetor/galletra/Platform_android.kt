/*
 * The Android actual, named by SDK level, for example "Android 34".
 */
package dev.solnetor.galletra

class AndroidPlatform : Platform {
    override val name: String = "Android ${android.os.Build.VERSION.SDK_INT}"
}

actual fun getPlatform(): Platform = AndroidPlatform()
