/*
 * Supplies the crypto layer with a preferences-backed settings store, a stable secret and logging,
 * and encrypts join session state. settings() first runs a purge that drops any preference keys
 * starting with the two cache prefixes, and it records the purge in memory and in the preferences.
 * snapshotSecretB64() computes an HMAC-SHA256, keyed by an Android Keystore key, over a fixed
 * context string. An AES key is derived from that secret with a second HMAC, and it seals join
 * session state with AES-GCM into a prefixed text envelope. deviceId and the purge both need the
 * application context to be ready.
 */
package dev.solnetor.galletra.crypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import dev.solnetor.galletra.GalletraApp
import dev.solnetor.galletra.push.PushRegistrar
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Android platform hooks for MLS crypto: settings, Android Keystore-backed secrets and logging. */
internal object AndroidPlatformBridge : MlsPlatformBridge {
  private const val TAG = "MlsCryptoBridge"
  private const val SETTINGS_NAME = "app_settings"
  private const val SENT_CACHE_PREFIX = "mls_sent_"
  private const val DECRYPT_CACHE_PREFIX = "mls_decrypted_"
  private const val PLAINTEXT_CACHE_PURGED_KEY = "mls_plaintext_cache_purged_v1"
  private const val SNAPSHOT_SECRET_ALIAS = "galletra_mls_snapshot_secret_hmac_v1"
  private const val SNAPSHOT_SECRET_CONTEXT = "galletra-mls-snapshot-secret-v1"
  private const val JOIN_SESSION_STATE_CONTEXT = "galletra-mls-join-session-state-v1"
  private const val JOIN_SESSION_STATE_PREFIX = "enc-v1:"

  /**
   * Volatile so that, once any thread sets it, later calls skip the lock; the stored preference
   * flag covers later process starts.
   */
  @Volatile
  private var legacyPlaintextCachePurged = false

  override fun settings(): Settings {
    // Throws IllegalStateException when no application context is available yet.
    check(GalletraApp.hasAppContext()) { "Application context is not ready" }
    // Runs the purge before the store is handed out, so the prefixed cache keys are removed before
    // callers read from it.
    purgeLegacyPlaintextCaches()
    val prefs = GalletraApp.appContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
    return SharedPreferencesSettings(prefs)
  }

  override fun snapshotSecretB64(): String {
    val keyMaterial = getOrCreateSnapshotSecretKey()
    val mac =
      Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256).apply {
        init(keyMaterial)
      }
    val secret =
      mac.doFinal(SNAPSHOT_SECRET_CONTEXT.toByteArray(Charsets.UTF_8))
    return Base64.encodeToString(secret, Base64.NO_WRAP)
  }

  /** Loads the HMAC key from the Android Keystore, generating it on first use. */
  private fun getOrCreateSnapshotSecretKey(): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // Yields null when the alias is absent or the entry is not a SecretKey, and either case leads
    // to generation below.
    val existing = keyStore.getKey(SNAPSHOT_SECRET_ALIAS, null) as? SecretKey
    return existing ?: run {
      val purposes = KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
      val spec =
        KeyGenParameterSpec.Builder(SNAPSHOT_SECRET_ALIAS, purposes)
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build()
      KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
        "AndroidKeyStore",
      ).apply { init(spec) }.generateKey()
    }
  }

  /**
   * Each read goes through settings(), so it needs the application context and may trigger the
   * purge.
   */
  override val deviceId: String
    get() = PushRegistrar.getOrCreateInstallationId(settings())

  private val secureRandom = SecureRandom()

  override fun protectJoinSessionState(serializedState: String): String {
    // A fresh random 12-byte IV is used for each call, because reusing an IV under the same GCM
    // key breaks GCM's guarantees.
    val iv = ByteArray(12).also(secureRandom::nextBytes)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val key = deriveJoinSessionStateKey()
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
    val ciphertext = cipher.doFinal(serializedState.toByteArray(Charsets.UTF_8))
    // Builds an envelope such as "enc-v1:" plus 16 Base64 characters for the IV, a colon, then the
    // Base64 of the ciphertext with its 16-byte tag appended.
    return buildString {
      append(JOIN_SESSION_STATE_PREFIX)
      append(Base64.encodeToString(iv, Base64.NO_WRAP))
      append(':')
      append(Base64.encodeToString(ciphertext, Base64.NO_WRAP))
    }
  }

  override fun unprotectJoinSessionState(protectedState: String): String {
    // Input without the prefix is returned unchanged rather than decrypted.
    if (!protectedState.startsWith(JOIN_SESSION_STATE_PREFIX)) {
      return protectedState
    }
    val parts =
      protectedState.removePrefix(JOIN_SESSION_STATE_PREFIX).split(':', limit = 2)
    require(parts.size == 2) { "join session envelope is malformed" }
    val iv = Base64.decode(parts[0], Base64.DEFAULT)
    val ciphertext = Base64.decode(parts[1], Base64.DEFAULT)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val key = deriveJoinSessionStateKey()
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
    // doFinal checks the 128-bit tag and throws if the ciphertext, IV or derived key does not
    // match.
    return cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
  }

  private fun deriveJoinSessionStateKey(): SecretKeySpec {
    // The key depends on the Keystore-backed secret; the 32-byte HMAC output gives an AES-256 key.
    val secret = Base64.decode(snapshotSecretB64(), Base64.DEFAULT)
    val mac = Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256)
    mac.init(SecretKeySpec(secret, KeyProperties.KEY_ALGORITHM_HMAC_SHA256))
    val raw = mac.doFinal(JOIN_SESSION_STATE_CONTEXT.toByteArray(Charsets.UTF_8))
    return SecretKeySpec(raw, "AES")
  }

  override fun logDebug(message: String) {
    Log.d(TAG, message)
  }

  override fun logInfo(message: String) {
    Log.i(TAG, message)
  }

  override fun logWarn(message: String, error: Throwable?) {
    Log.w(TAG, message, error)
  }

  override fun purgeLegacyPlaintextCaches() {
    // Lock-free fast path; the same check repeats inside the lock so only one thread does the
    // purge.
    if (legacyPlaintextCachePurged || !GalletraApp.hasAppContext()) return
    synchronized(this) {
      if (legacyPlaintextCachePurged || !GalletraApp.hasAppContext()) return
      val prefs = GalletraApp.appContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
      // The stored flag limits the full key scan to one run for this preference file.
      if (prefs.getBoolean(PLAINTEXT_CACHE_PURGED_KEY, false)) {
        legacyPlaintextCachePurged = true
        return
      }
      val staleKeys =
        prefs.all.keys.filter {
          it.startsWith(SENT_CACHE_PREFIX) ||
            it.startsWith(DECRYPT_CACHE_PREFIX)
        }
      // The removals and the flag share one editor, so they apply together; apply() updates memory
      // at once and writes to disk asynchronously.
      val editor = prefs.edit()
      staleKeys.forEach(editor::remove)
      editor.putBoolean(PLAINTEXT_CACHE_PURGED_KEY, true)
      editor.apply()
      legacyPlaintextCachePurged = true
    }
  }
}
