/*
 * Declares a named platform descriptor, supplied by each target's actual getPlatform.
 */
package dev.solnetor.galletra

interface Platform {
    val name: String
}

expect fun getPlatform(): Platform
