package dev.solnetor.galletra

/** True in debug builds; each platform supplies it from its build type. */
expect fun isDebugBuild(): Boolean
