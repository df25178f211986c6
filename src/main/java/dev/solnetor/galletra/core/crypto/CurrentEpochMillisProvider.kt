/*
 * Wraps currentEpochMillis as a reusable no-argument function object returning a Long.
 */
package dev.solnetor.galletra.core.crypto

import dev.solnetor.galletra.core.persistence.currentEpochMillis

private object CurrentEpochMillisProvider : () -> Long {
    override fun invoke(): Long = currentEpochMillis()
}
