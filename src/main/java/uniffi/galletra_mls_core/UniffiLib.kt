/*
 * Binds Kotlin to the native galletra_mls_core library through JNA direct mapping, so each
 * external declaration below calls the native symbol of the same name. The exported functions take
 * and return RustBuffer values and report failure through a UniffiRustCallStatus passed last. The
 * rustbuffer helpers manage those buffers. The future functions drive asynchronous results by
 * handle through poll, complete and free.
 */
package uniffi.galletra_mls_core

import com.sun.jna.Native

/**
 * A singleton, so the library is registered once; no external function here is usable until the
 * init block has run, which Kotlin triggers on first access to the object.
 */
internal object UniffiLib {
    init {
        // Native.register binds the external members of this class to symbols in the library whose
        // name findLibraryName returns; if that fails, the error is thrown from object
        // initialization on first access, and the JVM then refuses later accesses to UniffiLib
        // too.
        Native.register(UniffiLib::class.java, findLibraryName("galletra_mls_core"))
    }

    /**
     * The synchronous exports share one pattern: arguments arrive as RustBuffer.ByValue, the
     * native side fills in uniffi_out_err, and the returned buffer means something only when that
     * status reports success. On error, the status' error_buf holds the serialized error instead.
     * Callers must check the status before reading the result and must release the buffers they
     * get, as the error handler here does with RustBuffer.free.
     */
    external fun uniffi_galletra_mls_core_fn_func_add_members(`serializedSnapshot`: RustBuffer.ByValue,`keyPackages`: RustBuffer.ByValue,`snapshotSecretB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_galletra_mls_core_fn_func_apply_commit_message(`serializedSnapshot`: RustBuffer.ByValue,`commit`: RustBuffer.ByValue,`snapshotSecretB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_galletra_mls_core_fn_func_create_group(`conversationId`: RustBuffer.ByValue,`creator`: RustBuffer.ByValue,`snapshotSecretB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_galletra_mls_core_fn_func_create_join_snapshot(`conversationId`: RustBuffer.ByValue,`joiner`: RustBuffer.ByValue,`joinSessionId`: RustBuffer.ByValue,`snapshotSecretB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_galletra_mls_core_fn_func_decrypt_application_message(`serializedSnapshot`: RustBuffer.ByValue,`ciphertext`: RustBuffer.ByValue,`snapshotSecretB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Unlike the snapshot-taking functions above, deserialize_snapshot gets the serialized
     * snapshot without a snapshotSecretB64 argument; serialize_snapshot below likewise takes none.
     */
    external fun uniffi_galletra_mls_core_fn_func_deserialize_snapshot(`serializedSnapshot`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_galletra_mls_core_fn_func_encrypt_application_message(`serializedSnapshot`: RustBuffer.ByValue,`plaintext`: RustBuffer.ByValue,`snapshotSecretB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_galletra_mls_core_fn_func_export_session_snapshot(`serializedSnapshot`: RustBuffer.ByValue,`snapshotSecretB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_galletra_mls_core_fn_func_generate_key_package(`identity`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_galletra_mls_core_fn_func_init_identity(`userId`: RustBuffer.ByValue,`deviceId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_galletra_mls_core_fn_func_join_group(`welcome`: RustBuffer.ByValue,`serializedSnapshot`: RustBuffer.ByValue,`snapshotSecretB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The only synchronous export that returns a Byte instead of a buffer: its result is read
     * directly and there is nothing to free, but the status must still be checked first.
     */
    external fun uniffi_galletra_mls_core_fn_func_remove_session(`sessionId`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    external fun uniffi_galletra_mls_core_fn_func_restore_join_session(`serializedState`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_galletra_mls_core_fn_func_serialize_snapshot(`snapshot`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Buffer helpers: allocate a buffer of size bytes, copy foreign bytes into a new buffer,
     * release a buffer, or grow one by additional bytes; each reports failure through the status
     * as the exports above do.
     */
    external fun ffi_galletra_mls_core_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun ffi_galletra_mls_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun ffi_galletra_mls_core_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    external fun ffi_galletra_mls_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Each future return type has four functions that act on one handle: poll registers callback
     * with callbackData and is repeated until the callback reports readiness, complete then yields
     * the value, free releases the handle last, and cancel abandons a pending future. Only
     * complete takes a status, so an async failure shows up when completing, not while polling.
     */
    external fun ffi_galletra_mls_core_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_i8(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    /**
     * Unsigned widths map onto signed JVM types of the same size, so a u8 comes back as Byte and
     * needs reinterpreting: a native 200 arrives as -56.
     */
    external fun ffi_galletra_mls_core_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_u8(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    external fun ffi_galletra_mls_core_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_i16(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    external fun ffi_galletra_mls_core_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_u16(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    external fun ffi_galletra_mls_core_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_i32(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    external fun ffi_galletra_mls_core_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_u32(`handle`: Long,
    ): Unit
    /**
     * Likewise a u32 arrives as Int: 4000000000 reads as -294967296 until converted, for example
     * with toUInt().
     */
    external fun ffi_galletra_mls_core_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    external fun ffi_galletra_mls_core_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_i64(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    external fun ffi_galletra_mls_core_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_u64(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    external fun ffi_galletra_mls_core_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_f32(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Float
    external fun ffi_galletra_mls_core_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_f64(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    /**
     * The rust_buffer variant completes with a RustBuffer that must be released like any
     * synchronous result; the void variant's complete returns nothing and is called only for its
     * status.
     */
    external fun ffi_galletra_mls_core_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun ffi_galletra_mls_core_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_cancel_void(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_free_void(`handle`: Long,
    ): Unit
    external fun ffi_galletra_mls_core_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
}
