/*
 * Sealed set of profile routes whose only member is the singleton Main.
 */
package dev.solnetor.galletra

sealed class ProfileRoute {
    data object Main : ProfileRoute()
}
