package uniffi.galletra_mls_core

import com.sun.jna.Callback

// Define FFI callback types
internal interface UniffiRustFutureContinuationCallback: Callback {
    /**
     * Called by native code when a polled future can make progress; data echoes the callbackData
     * given to poll.
     */
    fun callback(`data`: Long,`pollResult`: Byte,)
}
