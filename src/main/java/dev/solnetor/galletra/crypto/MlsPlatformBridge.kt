/*
 * Abstracts the platform services the messaging layer relies on: a settings store, a device
 * identifier, a base64 secret snapshot, paired protect and unprotect operations on serialized
 * join-session state strings, cache purging and logging. The @Throws lists matter to Java callers,
 * who must handle the keystore, key and cipher failures these operations declare.
 */
package dev.solnetor.galletra.crypto

import com.russhwolf.settings.Settings
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface MlsPlatformBridge {
    fun settings(): Settings

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    /**
     * Unlike the two state methods, this declares no padding or block-size cipher exceptions.
     */
    fun snapshotSecretB64(): String
    val deviceId: String

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun protectJoinSessionState(serializedState: String): String

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Declares the same exception list as protectJoinSessionState, so callers can handle failures
     * in both directions alike.
     */
    fun unprotectJoinSessionState(protectedState: String): String
    /**
     * The default body does nothing, so an implementer overrides this only when there is something
     * to purge.
     */
    fun purgeLegacyPlaintextCaches() {}

    fun logDebug(message: String)
    fun logInfo(message: String)
    /**
     * Because error defaults to null, a warning can be logged with no throwable attached.
     */
    fun logWarn(message: String, error: Throwable? = null)
}
