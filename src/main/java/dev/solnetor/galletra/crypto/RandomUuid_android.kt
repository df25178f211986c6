/*
 * Android actual for randomUuid, returning a random java.util.UUID as a string.
 */
package dev.solnetor.galletra.crypto

import java.util.UUID

actual fun randomUuid(): String = UUID.randomUUID().toString()
