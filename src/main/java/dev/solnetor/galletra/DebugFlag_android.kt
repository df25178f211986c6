package dev.solnetor.galletra

/**
 * Android side of the expect declaration, driven by the Gradle build type.
 */
actual fun isDebugBuild(): Boolean = BuildConfig.DEBUG
