// Stand-in for Android's "AndroidKeyStore" JCA provider on the JVM (Robolectric has none): secret keys in memory by alias.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * What crypto/AndroidPlatformBridge.kt needs: `KeyStore.getInstance("AndroidKeyStore")` with
 * `load(null)` / `getKey(alias, null)`, and `KeyGenerator.getInstance("HmacSHA256" or "AES",
 * "AndroidKeyStore")` initialised with a [KeyGenParameterSpec], whose generated key is stored under
 * the spec's alias, as on a device. Keys are plain [SecretKeySpec]s, so the JDK's own Mac and
 * Cipher accept them (a device key never leaves the keystore; here the bytes are readable).
 */
object AndroidKeyStoreStandIn {
    const val PROVIDER_NAME = "AndroidKeyStore"

    private class Entry(val key: SecretKey, val created: Date)

    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Registers the provider once; calling again is a no-op. A provider of that name from another
     * class loader (an earlier Robolectric sandbox) is replaced, because it would check specs
     * against that loader's [KeyGenParameterSpec] class.
     */
    @JvmStatic
    @Synchronized
    fun install() {
        val existing = Security.getProvider(PROVIDER_NAME)
        if (existing is StandInProvider) return
        if (existing != null) Security.removeProvider(PROVIDER_NAME)
        Security.addProvider(StandInProvider())
    }

    /** Forgets every key, like clearing the app's data on a device. */
    @JvmStatic
    fun clear() {
        entries.clear()
    }

    private class StandInProvider : Provider(PROVIDER_NAME, "1.0", "In-memory stand-in for the AndroidKeyStore provider") {
        init {
            putService(SpiService(this, "KeyStore", PROVIDER_NAME) { StandInKeyStoreSpi() })
            putService(SpiService(this, "KeyGenerator", "HmacSHA256") { StandInKeyGeneratorSpi("HmacSHA256", 256) })
            putService(SpiService(this, "KeyGenerator", "AES") { StandInKeyGeneratorSpi("AES", 256) })
        }
    }

    /** Creates the SPI directly, without the JCA's reflective lookup of a class name. */
    private class SpiService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any,
    ) : Provider.Service(provider, type, algorithm, "stubs.keystore.$type.$algorithm", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class StandInKeyGeneratorSpi(
        private val algorithm: String,
        private val defaultKeySize: Int,
    ) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = defaultKeySize
        private var random: SecureRandom? = null

        // As on a device, a key without a KeyGenParameterSpec (hence without an alias) is refused.
        override fun engineInit(random: SecureRandom?) {
            throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec parameter")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec parameter")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("Cannot initialize without a KeyGenParameterSpec parameter")
            }
            val size = params.keySize.takeIf { it > 0 } ?: defaultKeySize
            if (size % 8 != 0 || (algorithm == "AES" && size !in setOf(128, 192, 256))) {
                throw InvalidAlgorithmParameterException("Unsupported key size $size for $algorithm")
            }
            alias = params.keystoreAlias
            keySize = size
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val alias = alias ?: throw IllegalStateException("Not initialized")
            val bytes = ByteArray(keySize / 8).also((random ?: SecureRandom())::nextBytes)
            val key = SecretKeySpec(bytes, algorithm)
            // A new key under an existing alias replaces the old one, as on a device.
            entries[alias] = Entry(key, Date())
            return key
        }
    }

    private class StandInKeyStoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "InputStream not supported" }
        }

        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {
            require(param == null) { "LoadStoreParameter not supported" }
        }

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream")
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created?.let { Date(it.time) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("Only secret keys are supported by this stand-in")
            entries[alias] = Entry(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw KeyStoreException("Operation not supported because key encoding is unknown")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw KeyStoreException("Certificates are not supported by this stand-in")
        }

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.sorted())

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }
}
