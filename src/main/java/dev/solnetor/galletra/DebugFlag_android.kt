package dev.solnetor.galletra

/**
 * Android side of the expect declaration, driven by BuildConfig.DEBUG (the build's android.debug
 * property).
 */
actual fun isDebugBuild(): Boolean = BuildConfig.DEBUG
