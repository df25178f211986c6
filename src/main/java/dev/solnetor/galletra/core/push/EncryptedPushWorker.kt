/*
 * Handles a push for one message: it reads the message id from the work input, fetches that
 * message's encrypted notification envelope from the server, turns it into preview text, loads the
 * sender's avatar and posts a notification. It returns success early when no jwt token is stored
 * or the app is in the foreground, and it checks the foreground state again after the network
 * work. Decryption goes through recoverPushPlaintext, which receives callbacks for decrypting,
 * syncing conversation artifacts, state checks, cache lookup and resetting the artifact sequence.
 * All of these callbacks use one group id.
 */
package dev.solnetor.galletra.core.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.russhwolf.settings.Settings

import dev.solnetor.galletra.AppVisibilityTracker
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.createHttpClient
import dev.solnetor.galletra.core.crypto.MlsCryptoBridge

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EncryptedPushWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * The enqueuer must put the message id under this input key, or doWork fails at once.
         */
        const val KEY_MESSAGE_ID = "message_id"
        const val KEY_PAYLOAD_VERSION = "payload_version"
    }

    override suspend fun doWork(): Result {
        // It returns failure rather than retry, because the input data stays the same on every
        // attempt and the id would still be missing.
        val messageId = inputData.getString(KEY_MESSAGE_ID) ?: return Result.failure()
        val settings = PushRegistrar.settingsFromContext(applicationContext)
        val token = settings.getStringOrNull("jwt_token")
        // With no token there is nothing to fetch. Success ends the work without scheduling
        // retries.
        if (token.isNullOrBlank()) {
            return Result.success()
        }

        if (AppVisibilityTracker.isAppInForeground) {
            Log.d("GalletraPush", "Skipping notification while app is in foreground")
            return Result.success()
        }

        return try {
            val envelope = fetchEnvelope(settings, messageId)
            val preview = decryptEnvelope(settings, envelope)
            val avatarBitmap = downloadAvatarBitmap(envelope.senderAvatarUrl)

            // Fetching, decrypting and downloading can take a while, and the user may open the app
            // meanwhile. The second check prevents a notification for a conversation that is
            // already on screen.
            if (AppVisibilityTracker.isAppInForeground) {
                Log.d("GalletraPush", "Skipping notification after fetch because app is in foreground")
                Result.success()
            } else {
                PushNotificationManager.showMessageNotification(
                    context = applicationContext,
                    messageId = messageId,
                    preview = preview,
                    senderName = envelope.senderUsername,
                    senderAvatarBitmap = avatarBitmap,
                    whenMillis = envelope.createdAt.toEpochMillisOrNull(),
                    conversationTitle = envelope.conversationTitle,
                    conversationType = envelope.conversationType,
                    conversationId = envelope.conversationId,
                )
                Result.success()
            }
        } catch (error: ClientRequestException) {
            // A rejected request will not succeed on retry, so the work is finished.
            Log.w("GalletraPush", "Notification envelope request rejected", error)
            Result.success()
        } catch (error: ServerResponseException) {
            Log.w("GalletraPush", "Notification envelope server error", error)
            Result.retry()
        } catch (error: Exception) {
            Log.w("GalletraPush", "Encrypted push worker failed", error)
            Result.retry()
        }
    }

    private suspend fun fetchEnvelope(
        settings: Settings,
        messageId: String,
    ): NotificationEnvelopeResponse {
        // Config is initialised from the stored settings before baseUrl is read in the next
        // statement.
        Config.init(settings)
        // The client is closed after this single request. body() deserializes the response into
        // NotificationEnvelopeResponse.
        return createHttpClient(settings).use { client ->
            client.get("${Config.baseUrl}/messages/notification-envelope/$messageId").body()
        }
    }

    private suspend fun decryptEnvelope(
        settings: Settings,
        envelope: NotificationEnvelopeResponse,
    ): String {
        // For example, conversation type "direct" with id "42" gives "direct:42". Every bridge
        // call below uses this key.
        val groupId = "${envelope.conversationType}:${envelope.conversationId}"
        // When recovery returns null, the generic text "New secure message" is used, so a
        // notification is still shown without the plaintext.
        return recoverPushPlaintext(
            tryDecrypt = { stage -> tryDecrypt(groupId, envelope, stage) },
            syncArtifacts = { forceFullResync ->
                syncPushConversationArtifacts(
                    settings = settings,
                    conversationType = envelope.conversationType,
                    conversationId = envelope.conversationId,
                    forceFullResync = forceFullResync,
                )
            },
            isConversationBootstrapped = { MlsCryptoBridge.isConversationBootstrapped(groupId) },
            hasUsableConversationSnapshot = { MlsCryptoBridge.hasUsableConversationSnapshot(groupId) },
            lookupCachedPlaintext = { lookupCachedPreview(groupId, envelope) },
            resetArtifactSequence = { MlsCryptoBridge.setLastArtifactSequence(groupId, 0L) },
        ) ?: "New secure message"
    }

    /**
     * The stage is used only in the log message. Decryption runs on the Default dispatcher, and
     * any exception becomes null so the recovery logic can move to its next step.
     */
    private suspend fun tryDecrypt(
        groupId: String,
        envelope: NotificationEnvelopeResponse,
        stage: String,
    ): String? = withContext(Dispatchers.Default) {
        runCatching {
            MlsCryptoBridge.decryptNotificationEnvelope(
                groupId = groupId,
                messageId = envelope.messageId,
                token = envelope.encryptedBlob,
            )
        }.onFailure { error ->
            Log.w(
                "GalletraPush",
                "Notification decrypt failed during $stage for ${envelope.messageId}",
                error,
            )
        }.getOrNull()
    }

    /**
     * It asks the bridge for text already decrypted for this message and logs only when one is
     * found.
     */
    private fun lookupCachedPreview(
        groupId: String,
        envelope: NotificationEnvelopeResponse,
    ): String? = MlsCryptoBridge.lookupDecryptedMessage(
        groupId = groupId,
        messageId = envelope.messageId,
    )?.also {
        Log.d("GalletraPush", "Using cached decrypted preview for ${envelope.messageId}")
    }

    private suspend fun downloadAvatarBitmap(avatarUrl: String?): Bitmap? {
        // Null or blank URLs skip the network entirely.
        if (avatarUrl.isNullOrBlank()) return null

        return withContext(Dispatchers.IO) {
            try {
                // The stream is closed after decoding. Any exception is logged and gives null, so
                // a missing avatar never stops the notification.
                URL(avatarUrl).openStream().use(BitmapFactory::decodeStream)
            } catch (error: Exception) {
                Log.w("GalletraPush", "Failed to load sender avatar from $avatarUrl", error)
                null
            }
        }
    }
}
