/*
 * A sealed contract for live updates, each exposing a kind and an action string.
 */
package dev.solnetor.galletra.live

sealed interface LiveUpdate {
    val kind: LiveUpdateKind
    val action: String
}
