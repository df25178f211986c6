/*
 * Outgoing message value in which only ciphertext is required; epoch defaults to 0, the wire
 * format has a fixed default, and the commit, welcome and client ID fields default to null.
 */
package dev.solnetor.galletra.crypto

data class MlsOutboundMessage(
    val ciphertext: String,
    val epoch: Long = 0,
    val wireFormat: String = "mls-private-message-v1",
    val commit: String? = null,
    val welcome: String? = null,
    val clientMessageId: String? = null
)
