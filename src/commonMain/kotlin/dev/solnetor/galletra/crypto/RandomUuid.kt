package dev.solnetor.galletra.crypto

/** A random UUID in its standard text form. */
expect fun randomUuid(): String
