/*
 * Declares an empty internal singleton with no members of its own.
 */
package uniffi.galletra_mls_core

internal object UniffiWithHandle
