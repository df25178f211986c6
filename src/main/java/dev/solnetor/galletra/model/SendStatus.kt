/*
 * Three states of a send attempt: in progress, sent, or failed.
 */
package dev.solnetor.galletra.model

enum class SendStatus {
    SENDING, SENT, FAILED
}
