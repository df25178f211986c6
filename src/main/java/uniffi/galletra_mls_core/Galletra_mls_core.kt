/*
 * Exposes a native MLS core library to Kotlin through JNA. Each public function lowers its Kotlin
 * arguments into FFI values, calls the matching native symbol with a fresh UniffiRustCallStatus,
 * checks that status and then lifts the result. On first use, IntegrityCheckingUniffiLib registers
 * the library and compares the contract version and per-function checksums, so bindings that do
 * not match the loaded binary fail before any real call. A status byte of 0 means success, 1 means
 * a typed error lifted by an error handler, and 2 means a panic or unexpected failure, reported as
 * InternalException. The trait-interface helpers run the other way, writing Kotlin failures into a
 * status for the native caller.
 */
package uniffi.galletra_mls_core

import com.sun.jna.Native
import java.nio.ByteBuffer

/**
 * @suppress
 */
class InternalException(message: String) : Exception(message)

/**
 * Encodes a string list as an Int count followed by each element in FfiConverterString's format.
 * read must consume exactly what write produced, in the same order, or every later field in the
 * shared buffer is misaligned.
 */
object FfiConverterSequenceString: FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> {
        // The count comes straight from the buffer. A negative value makes the List constructor
        // throw IllegalArgumentException before any element is read.
        val len = buf.getInt()
        return List<String>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun allocationSize(value: List<String>): ULong {
        val sizeForLength = 4UL
        // Each element's own size is added to the 4-byte count. An empty list needs 4 bytes, and
        // ["a", "bc"] needs 4 plus the sizes FfiConverterString reports for "a" and "bc".
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<String>, buf: ByteBuffer) {
        // The count is written first because read takes it before the elements to know how many to
        // decode.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterString.write(it, buf)
        }
    }
}




/**
 * These byte values must match the codes the native side writes into the call status, since
 * uniffiCheckCallStatus and the trait-interface helpers branch on them.
 */
const val UNIFFI_CALL_SUCCESS: Byte = 0
const val UNIFFI_CALL_ERROR: Byte = 1
const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2


/**
 * A new status is made for every call, so no status leaks from an earlier call. The callback
 * passes it to native code, and the check afterwards either returns the value or throws. On
 * failure, whatever the callback returned is dropped.
 */
private inline fun <U, reified E: Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, crossinline callback: (UniffiRustCallStatus) -> U): U {
    var returnValue: U? = null
    var status = UniffiRustCallStatus()
    returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}




// Call a rust function that returns a plain value
internal inline fun <U> uniffiRustCall(crossinline callback: (UniffiRustCallStatus) -> U): U {
    var status = UniffiRustCallStatus()
    val returnValue = callback(status)
    // Performs the same check as the error-handling variant, but uses
    // UniffiNullRustCallStatusErrorHandler for functions that declare no error type of their own.
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    return returnValue
}

/**
 * Branches run in order: success returns at once, then a declared error, then a panic, and any
 * other code falls to the final branch.
 */
internal inline fun<reified E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The error buffer holds the serialized error, and the handler turns it into the exception
        // type E, such as MlsCoreException.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            // A non-empty buffer on a panic holds the panic message as a string, so it becomes the
            // exception text.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: $status.code")
    }
}

/**
 * Handles the reverse direction, where native code calls into Kotlin. A result is handed to
 * writeReturn, and any Exception becomes status code 2 with the stack trace as its text.
 * Throwables that are not Exceptions are not caught here.
 */
internal inline fun<T> uniffiTraitInterfaceCall(callStatus: UniffiRustCallStatus, makeCall: () -> T, writeReturn: (T) -> Unit) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        // Building the trace text can itself fail, and an empty string is then sent so the status
        // is still filled in.
        val err = try { e.stackTraceToString() } catch (e: Throwable) { "" }
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(err)
    }
}

/**
 * Works like uniffiTraitInterfaceCall, but exceptions of type E become code 1 with a buffer made
 * by lowerError. E is reified so the is E test can run at runtime.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            // Exceptions that are not of type E are reported exactly as the plain variant reports
            // them, with code 2 and the stack trace text.
            val err = try { e.stackTraceToString() } catch (e: Throwable) { "" }
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(err)
        }
    }
}

private const val UNIFFI_HANDLEMAP_INITIAL: Long = 1
private const val UNIFFI_HANDLEMAP_DELTA: Long = 2

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.

private object IntegrityCheckingUniffiLib {

    /**
     * Runs once, on first access to the object. Registration must come before the two checks
     * because both call native functions. If a check throws, the object's initialization fails and
     * every later use of it fails too.
     */
    init {
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "galletra_mls_core"))
        uniffiCheckContractApiVersion(this)
        uniffiCheckApiChecksums(this)
    }
    /**
     * Each checksum function returns a Short for one exported function. uniffiCheckApiChecksums
     * compares it with the value these bindings expect.
     */
    external fun uniffi_galletra_mls_core_checksum_func_add_members(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_apply_commit_message(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_create_group(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_create_join_snapshot(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_decrypt_application_message(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_deserialize_snapshot(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_encrypt_application_message(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_export_session_snapshot(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_generate_key_package(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_init_identity(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_join_group(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_remove_session(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_restore_join_session(
    ): Short
    external fun uniffi_galletra_mls_core_checksum_func_serialize_snapshot(
    ): Short
    /**
     * Reports the contract version of the loaded library, which uniffiCheckContractApiVersion
     * compares with the version these bindings expect.
     */
    external fun ffi_galletra_mls_core_uniffi_contract_version(
    ): Int
    
}

/**
 * Setting the system property uniffi.component.galletra_mls_core.libraryOverride replaces the
 * library name passed to Native.register.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // For example, starting the JVM with
    // -Duniffi.component.galletra_mls_core.libraryOverride=custom makes JNA load "custom" instead
    // of the default name.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "galletra_mls_core"
}

private fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 30
    // Get the scaffolding contract version by calling into the dylib
    val scaffolding_contract_version = lib.ffi_galletra_mls_core_uniffi_contract_version()
    // Any difference, higher or lower, is treated as fatal, because the calling conventions of the
    // two sides may not agree.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Every exported function's checksum must match, or a RuntimeException is thrown. Literals above
 * 32767 wrap when converted to Short, so 45258.toShort() compares as -20278, the signed value the
 * native Short holds.
 */
private fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    if (lib.uniffi_galletra_mls_core_checksum_func_add_members() != 45258.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_apply_commit_message() != 3814.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_create_group() != 32351.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_create_join_snapshot() != 30501.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_decrypt_application_message() != 25965.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_deserialize_snapshot() != 26527.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_encrypt_application_message() != 27865.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_export_session_snapshot() != 56828.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_generate_key_package() != 58505.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_init_identity() != 37969.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_join_group() != 54153.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_remove_session() != 65273.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_restore_join_session() != 56605.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_galletra_mls_core_checksum_func_serialize_snapshot() != 61416.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

// Touches both library objects so their native registration and checks run.
fun uniffiEnsureInitialized() {
    // Naming each object forces its initializer to run, so the registration and integrity checks
    // happen now and not at the first real call.
    IntegrityCheckingUniffiLib
    UniffiLib
}

/**
 * Runs block and then always calls destroy, even when block throws. A null receiver skips destroy.
 * Errors from destroy are swallowed so they cannot replace block's result or exception.
 */
inline fun <T: Disposable?, R> T.use(block: (T) -> R) =
    try {
        block(this)
    } finally {
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }
/**
 * Every wrapper below follows the same path: lower the arguments, call native code with the
 * status, check it through MlsCoreException.ErrorHandler, then lift the result. Here the key
 * package list is lowered through FfiConverterSequenceString.
 */
@Throws(MlsCoreException::class)

fun `addMembers`(`serializedSnapshot`: kotlin.String, `keyPackages`: List<kotlin.String>, `snapshotSecretB64`: kotlin.String): AddMembersResult {
    return FfiConverterTypeAddMembersResult.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    // Arguments must be in the order the native symbol declares, and the status it is always comes
    // last.
    UniffiLib.uniffi_galletra_mls_core_fn_func_add_members(FfiConverterString.lower(`serializedSnapshot`),FfiConverterSequenceString.lower(`keyPackages`),FfiConverterString.lower(`snapshotSecretB64`),it)
}
    )
    }
    
/**
 * The snapshot, commit and secret are passed as strings. The resulting GroupSnapshot is lifted
 * only after the status check passes.
 */
@Throws(MlsCoreException::class)

fun `applyCommitMessage`(`serializedSnapshot`: kotlin.String, `commit`: kotlin.String, `snapshotSecretB64`: kotlin.String): GroupSnapshot {
    return FfiConverterTypeGroupSnapshot.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_apply_commit_message(FfiConverterString.lower(`serializedSnapshot`),FfiConverterString.lower(`commit`),FfiConverterString.lower(`snapshotSecretB64`),it)
}
    )
    }
    
/**
 * creator is an IdentityHandle of the kind initIdentity returns, lowered through its own
 * converter.
 */
@Throws(MlsCoreException::class)

fun `createGroup`(`conversationId`: kotlin.String, `creator`: IdentityHandle, `snapshotSecretB64`: kotlin.String): GroupSnapshot {
    return FfiConverterTypeGroupSnapshot.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_create_group(FfiConverterString.lower(`conversationId`),FfiConverterTypeIdentityHandle.lower(`creator`),FfiConverterString.lower(`snapshotSecretB64`),it)
}
    )
    }
    
/**
 * Takes four arguments, including a join session id, in addition to the identity handle and the
 * secret.
 */
@Throws(MlsCoreException::class)

fun `createJoinSnapshot`(`conversationId`: kotlin.String, `joiner`: IdentityHandle, `joinSessionId`: kotlin.String, `snapshotSecretB64`: kotlin.String): GroupSnapshot {
    return FfiConverterTypeGroupSnapshot.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_create_join_snapshot(FfiConverterString.lower(`conversationId`),FfiConverterTypeIdentityHandle.lower(`joiner`),FfiConverterString.lower(`joinSessionId`),FfiConverterString.lower(`snapshotSecretB64`),it)
}
    )
    }
    
/**
 * Returns the lifted string directly. A failure inside native code arrives as MlsCoreException and
 * never as a partial string.
 */
@Throws(MlsCoreException::class)

fun `decryptApplicationMessage`(`serializedSnapshot`: kotlin.String, `ciphertext`: kotlin.String, `snapshotSecretB64`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_decrypt_application_message(FfiConverterString.lower(`serializedSnapshot`),FfiConverterString.lower(`ciphertext`),FfiConverterString.lower(`snapshotSecretB64`),it)
}
    )
    }
    
/**
 * Unlike most wrappers here, this one takes no snapshot secret, only the serialized string.
 */
@Throws(MlsCoreException::class)

fun `deserializeSnapshot`(`serializedSnapshot`: kotlin.String): GroupSnapshot {
    return FfiConverterTypeGroupSnapshot.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_deserialize_snapshot(FfiConverterString.lower(`serializedSnapshot`),it)
}
    )
    }
    
/**
 * The result is lifted into an ApplicationMessage record through
 * FfiConverterTypeApplicationMessage.
 */
@Throws(MlsCoreException::class)

fun `encryptApplicationMessage`(`serializedSnapshot`: kotlin.String, `plaintext`: kotlin.String, `snapshotSecretB64`: kotlin.String): ApplicationMessage {
    return FfiConverterTypeApplicationMessage.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_encrypt_application_message(FfiConverterString.lower(`serializedSnapshot`),FfiConverterString.lower(`plaintext`),FfiConverterString.lower(`snapshotSecretB64`),it)
}
    )
    }
    
/**
 * Takes a serialized snapshot and a secret, and lifts a GroupSnapshot from the native result.
 */
@Throws(MlsCoreException::class)

fun `exportSessionSnapshot`(`serializedSnapshot`: kotlin.String, `snapshotSecretB64`: kotlin.String): GroupSnapshot {
    return FfiConverterTypeGroupSnapshot.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_export_session_snapshot(FfiConverterString.lower(`serializedSnapshot`),FfiConverterString.lower(`snapshotSecretB64`),it)
}
    )
    }
    
/**
 * The identity handle is lowered through FfiConverterTypeIdentityHandle, and the result becomes a
 * KeyPackageBundle.
 */
@Throws(MlsCoreException::class)

fun `generateKeyPackage`(`identity`: IdentityHandle): KeyPackageBundle {
    return FfiConverterTypeKeyPackageBundle.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_generate_key_package(FfiConverterTypeIdentityHandle.lower(`identity`),it)
}
    )
    }
    
/**
 * Produces the IdentityHandle that createGroup, createJoinSnapshot and generateKeyPackage take as
 * input.
 */
@Throws(MlsCoreException::class)

fun `initIdentity`(`userId`: kotlin.String, `deviceId`: kotlin.String): IdentityHandle {
    return FfiConverterTypeIdentityHandle.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_init_identity(FfiConverterString.lower(`userId`),FfiConverterString.lower(`deviceId`),it)
}
    )
    }
    
/**
 * The welcome string and the serialized snapshot travel together with the secret in a single call.
 */
@Throws(MlsCoreException::class)

fun `joinGroup`(`welcome`: kotlin.String, `serializedSnapshot`: kotlin.String, `snapshotSecretB64`: kotlin.String): GroupSnapshot {
    return FfiConverterTypeGroupSnapshot.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_join_group(FfiConverterString.lower(`welcome`),FfiConverterString.lower(`serializedSnapshot`),FfiConverterString.lower(`snapshotSecretB64`),it)
}
    )
    }
    
@Throws(MlsCoreException::class)

fun `removeSession`(`sessionId`: kotlin.String): kotlin.Boolean {
    // The native Boolean result is lifted through FfiConverterBoolean once the status check
    // passes.
    return FfiConverterBoolean.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_remove_session(FfiConverterString.lower(`sessionId`),it)
}
    )
    }
    
/**
 * Accepts serialized state and returns a string lifted from the native result.
 */
@Throws(MlsCoreException::class)

fun `restoreJoinSession`(`serializedState`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_restore_join_session(FfiConverterString.lower(`serializedState`),it)
}
    )
    }
    
@Throws(MlsCoreException::class)

fun `serializeSnapshot`(`snapshot`: GroupSnapshot): kotlin.String {
    // Runs in the opposite direction from deserializeSnapshot: a GroupSnapshot record is lowered
    // and a string is lifted back.
    return FfiConverterString.lift(
    uniffiRustCallWithError(MlsCoreException.ErrorHandler) {
    UniffiLib.uniffi_galletra_mls_core_fn_func_serialize_snapshot(FfiConverterTypeGroupSnapshot.lower(`snapshot`),it)
}
    )
    }
