package uniffi.galletra_mls_core

/**
 * Something holding native resources that destroy releases; the `use` extension calls it when
 * its block ends.
 */
interface Disposable {
    fun destroy()
}
