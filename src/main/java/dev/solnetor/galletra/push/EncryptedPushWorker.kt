/*
 * Runs under WorkManager when a data push names a message. It loads the stored settings, fetches
 * that message's notification envelope from the server, decrypts it through MlsCryptoBridge and
 * shows a notification with the sender's avatar. Decryption escalates in stages: a plain attempt,
 * a conversation sync, a forced full resync when the conversation isn't bootstrapped or lacks a
 * usable snapshot, and a delayed retry. After those it falls back to a cached preview or a generic
 * text. Nothing is shown without a saved JWT or while the app is in the foreground, and that
 * foreground check runs both before and after the network work.
 */
package dev.solnetor.galletra.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dev.solnetor.galletra.AppVisibilityTracker
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.createHttpClient
import dev.solnetor.galletra.crypto.MlsCryptoBridge
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Converts an ISO-8601 instant string to epoch millis and returns null for any text Instant.parse
 * rejects, so a malformed createdAt only drops the timestamp and doesn't fail the notification.
 */
internal fun String.toEpochMillisOrNull(): Long? {
    return try {
        Instant.parse(this).toEpochMilli()
    } catch (_: Exception) {
        null
    }
}

/**
 * WorkManager creates this worker with the message id in its input data under KEY_MESSAGE_ID.
 */
class EncryptedPushWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // A job without a message id can never succeed, so it fails outright instead of being
        // retried.
        val messageId = inputData.getString(KEY_MESSAGE_ID) ?: return Result.failure()
        val settings = PushRegistrar.settingsFromContext(applicationContext)
        val jwt = settings.getStringOrNull("jwt_token")
        // Without a stored JWT the work ends as success, so WorkManager doesn't schedule retries.
        if (jwt.isNullOrBlank()) return Result.success()
        // Checking up front skips the network and decryption work entirely when the app is already
        // visible.
        if (AppVisibilityTracker.isAppInForeground) {
            Log.d("GalletraPush", "Skipping notification while app is in foreground")
            return Result.success()
        }
        return try {
            val envelope = fetchEnvelope(settings, messageId)
            val body = decryptEnvelope(settings, envelope)
            val avatar = downloadAvatarBitmap(envelope.senderAvatarUrl)
            // Checked again because the fetch, the decryption stages and the avatar download can
            // take long enough for the app to come to the foreground meanwhile.
            if (AppVisibilityTracker.isAppInForeground) {
                Log.d("GalletraPush", "Skipping notification after fetch because app is in foreground")
                return Result.success()
            }
            PushNotificationManager.showMessageNotification(
                context = applicationContext,
                messageId = messageId,
                messagePreview = body,
                senderDisplayName = envelope.senderUsername,
                senderAvatarBitmap = avatar,
                createdAtMillis = envelope.createdAt.toEpochMillisOrNull(),
                conversationTitle = envelope.conversationTitle,
                replyConversationType = envelope.conversationType,
                replyConversationId = envelope.conversationId,
            )
            Result.success()
        } catch (error: io.ktor.client.plugins.ClientRequestException) {
            // A 4xx response is treated as final, so the job ends as success and is not retried.
            Log.w("GalletraPush", "Notification envelope request rejected", error)
            Result.success()
        } catch (error: io.ktor.client.plugins.ServerResponseException) {
            Log.w("GalletraPush", "Notification envelope server error", error)
            // A 5xx response may be transient, so WorkManager is asked to retry.
            Result.retry()
        } catch (error: Exception) {
            Log.w("GalletraPush", "Encrypted push worker failed", error)
            // Every other failure, such as I/O or body parsing, is also retried.
            Result.retry()
        }
    }

    private suspend fun fetchEnvelope(
        settings: com.russhwolf.settings.Settings,
        messageId: String,
    ): NotificationEnvelopeResponse {
        // Config.init runs before Config.baseUrl is read, so the URL comes from these settings.
        Config.init(settings)
        val client = createHttpClient(settings)
        return try {
            // expectSuccess makes a refused request throw, which doWork tells apart from a server error.
            client.get("${Config.baseUrl}/messages/notification-envelope/$messageId") { expectSuccess = true }.body()
        } finally {
            // A new client is built for every fetch, so it is closed here whether the request
            // succeeds or throws.
            client.close()
        }
    }

    private suspend fun decryptEnvelope(
        settings: com.russhwolf.settings.Settings,
        envelope: NotificationEnvelopeResponse,
    ): String {
        // The key has the form type:id. For example, type "group" and id "42" give "group:42".
        // Every MlsCryptoBridge call in this class uses it.
        val conversationKey = "${envelope.conversationType}:${envelope.conversationId}"

        // A null result (decryption threw) or a blank one falls through to the next stage. Only
        // non-blank text is returned, and the same pattern repeats below.
        tryDecryptEnvelope(conversationKey, envelope, "initial attempt")?.let { body ->
            if (body.isNotBlank()) {
                return body
            }
        }

        // Sync failures are swallowed so that the post-sync decrypt is still attempted.
        runCatching {
            syncPushConversationArtifacts(
                settings = settings,
                conversationType = envelope.conversationType,
                conversationId = envelope.conversationId,
            )
        }

        tryDecryptEnvelope(conversationKey, envelope, "post-sync retry")?.let { body ->
            if (body.isNotBlank()) {
                return body
            }
        }

        // The forced full resync happens only when the bridge reports the conversation as not
        // bootstrapped or without a usable snapshot. Otherwise this stage is skipped.
        val needsFullResync = !MlsCryptoBridge.isConversationBootstrapped(conversationKey) ||
            !MlsCryptoBridge.hasUsableConversationSnapshot(conversationKey)
        if (needsFullResync) {
            runCatching {
                syncPushConversationArtifacts(
                    settings = settings,
                    conversationType = envelope.conversationType,
                    conversationId = envelope.conversationId,
                    forceFullResync = true,
                )
            }
            tryDecryptEnvelope(conversationKey, envelope, "post-full-resync retry")?.let { body ->
                if (body.isNotBlank()) {
                    return body
                }
            }
        }

        // Waits 120 ms before one last decrypt attempt. This step is reached whether or not the
        // full resync ran.
        delay(120)
        tryDecryptEnvelope(conversationKey, envelope, "delayed retry")?.let { body ->
            if (body.isNotBlank()) {
                return body
            }
        }

        // Fall back to a cached preview, or a generic text when nothing could be decrypted.
        return withContext(Dispatchers.Default) {
            // Looks up an earlier decrypted copy of this message by conversation key and message
            // id.
            MlsCryptoBridge.lookupDecryptedMessage(conversationKey, envelope.messageId)
                ?.also { cached ->
                    Log.d("GalletraPush", "Using cached decrypted preview for ${envelope.messageId}")
                }
                ?: run {
                    // When no text is available at all, the conversation's last artifact sequence
                    // is set to 0, ignoring any error, before the generic text is returned.
                    runCatching { MlsCryptoBridge.setLastArtifactSequence(conversationKey, 0L) }
                    "New secure message"
                }
        }
    }

    private suspend fun tryDecryptEnvelope(
        conversationKey: String,
        envelope: NotificationEnvelopeResponse,
        stage: String,
    ): String? = withContext(Dispatchers.Default) {
        // Any exception from decryption is logged with the stage name and turned into null, so
        // callers only need to check the result.
        runCatching {
            MlsCryptoBridge.decryptNotificationEnvelope(
                conversationId = conversationKey,
                messageId = envelope.messageId,
                encryptedBlob = envelope.encryptedBlob,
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
     * Null or blank URLs skip the download. Any load or decode error is logged and yields null, so
     * avatar problems don't fail the notification.
     */
    private suspend fun downloadAvatarBitmap(avatarUrl: String?): Bitmap? {
        if (avatarUrl.isNullOrBlank()) {
            return null
        }

        // The blocking URL stream read runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                URL(avatarUrl).openStream().use { input ->
                    BitmapFactory.decodeStream(input)
                }
            } catch (error: Exception) {
                Log.w("GalletraPush", "Failed to load sender avatar from $avatarUrl", error)
                null
            }
        }
    }

    companion object {
        /**
         * Input-data key from which doWork reads the message id.
         */
        const val KEY_MESSAGE_ID = "message_id"
        /**
         * Input-data key for the push payload version.
         */
        const val KEY_PAYLOAD_VERSION = "payload_version"
    }
}
