/*
 * Runs one MLS artifact sync for a conversation named by a push, using an HTTP client built from
 * the given settings that is closed whether the sync succeeds or throws.
 */
package dev.solnetor.galletra.push

import android.util.Log
import com.russhwolf.settings.Settings
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.createHttpClient
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.MlsService

internal actual suspend fun syncPushConversationArtifacts(
    settings: Settings,
    conversationType: String,
    conversationId: String,
    forceFullResync: Boolean,
) {
    Config.init(settings)
    val httpClient = createHttpClient(settings)
    try {
        MlsGroupManager(MlsService(httpClient)).syncArtifacts(conversationType, conversationId, forceFullResync)
    } catch (e: Exception) {
        Log.w("GalletraPush", "Failed to sync MLS artifacts for $conversationType:$conversationId", e)
        // Rethrows after logging so the caller still sees the failure.
        throw e
    } finally {
        httpClient.close()
    }
}
