package dev.solnetor.galletra.core.push

import kotlinx.coroutines.delay

private const val TRANSIENT_RETRY_DELAY_MS = 120L
private val EVENTUAL_CONSISTENCY_RETRY_DELAYS_MS = longArrayOf(250L, 450L)

@Suppress("NestedBlockDepth", "ReturnCount")
internal suspend fun recoverPushPlaintext(
    tryDecrypt: suspend (stage: String) -> String?,
    syncArtifacts: suspend (forceFull: Boolean) -> Unit,
    isConversationBootstrapped: () -> Boolean,
    hasUsableConversationSnapshot: () -> Boolean,
    lookupCachedPlaintext: () -> String?,
    resetArtifactSequence: () -> Unit,
    sleep: suspend (millis: Long) -> Unit = ::delay,
): String? {
    // Blank decrypt results count as failures.
    fun String?.usable(): String? = this?.takeIf { it.isNotBlank() }

    tryDecrypt("initial attempt").usable()?.let { return it }

    // Sync failures are swallowed so a throwing sync never stops the remaining decrypt attempts;
    // the retry runs either way.
    runCatching { syncArtifacts(false) }
    tryDecrypt("post-sync retry").usable()?.let { return it }

    // A full resync runs only when the conversation is unbootstrapped or lacks a usable snapshot;
    // otherwise an incremental sync is assumed enough.
    if (!isConversationBootstrapped() || !hasUsableConversationSnapshot()) {
        runCatching { syncArtifacts(true) }
        tryDecrypt("post-full-resync retry").usable()?.let { return it }
    }

    // Retry a little for eventual-consistency cases where the matching artifact lands shortly after
    // the push arrives.
    EVENTUAL_CONSISTENCY_RETRY_DELAYS_MS.forEachIndexed { index, delayMs ->
        sleep(delayMs)
        // Each delayed retry resyncs incrementally first, so worst-case waiting is 250 + 450 + 120
        // = 820 ms before falling back.
        runCatching { syncArtifacts(false) }
        tryDecrypt("eventual-consistency retry ${index + 1}").usable()?.let { return it }
    }

    // Keep a final short delayed retry (120ms).
    sleep(TRANSIENT_RETRY_DELAY_MS)
    tryDecrypt("delayed retry").usable()?.let { return it }

    // If live decrypt fails, fallback to any locally cached plaintext message.
    lookupCachedPlaintext()?.let { return it }

    // Final fallback: force next sync to restart from zero so historical skipped handshake/control
    // messages can be reconsumed on a later run.
    runCatching { resetArtifactSequence() }
    // Null is returned only after every decrypt attempt failed and no cached plaintext exists.
    return null
}
