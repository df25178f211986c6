/*
 * Tracks an outgoing message's state: in flight, accepted, or failed.
 */
package dev.solnetor.galletra.circle.chat

enum class SendStatus {
    SENDING,
    SENT,
    FAILED,
}
