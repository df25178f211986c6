/*
 * Sends the text typed into a message notification's inline reply field as a chat message. The
 * receiver calls goAsync and does the work on a background coroutine. It reads the reply and the
 * conversation extras from the intent, builds an HTTP client from the stored settings and sends
 * through MessageService. A successful send is added to the conversation's notification. Missing
 * input, blank text or no token end the handling quietly.
 */
package dev.solnetor.galletra.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.createHttpClient
import dev.solnetor.galletra.service.MessageService
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PushReplyReceiver : BroadcastReceiver() {
    private companion object {
        const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
        const val EXTRA_CONVERSATION_TYPE = "extra_conversation_type"
        const val EXTRA_CONVERSATION_TITLE = "extra_conversation_title"
        const val EXTRA_MESSAGE_ID = "extra_message_id"
        /**
         * SupervisorJob keeps one failed reply from cancelling other replies still running in this
         * shared scope.
         */
        val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The broadcast stays pending until finish(), which the finally block calls after success
        // or failure.
        val pendingResult = goAsync()
        receiverScope.launch {
            try {
                handleReply(context, intent)
            } catch (error: Exception) {
                Log.w("GalletraPush", "Inline reply handling failed", error)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private suspend fun handleReply(context: Context, intent: Intent) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent) ?: return
        val replyText = remoteInput.getCharSequence(PushNotificationManager.KEY_REPLY_TEXT)
            ?.toString()
            ?.trim()
            .orEmpty()
        if (replyText.isBlank()) {
            return
        }

        // Lowercasing lets a type such as "Circle" match the "circle" branch below.
        val conversationType = intent.getStringExtra(EXTRA_CONVERSATION_TYPE)
            ?.lowercase(Locale.ROOT)
            ?: return
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: return
        // The message id only has to be present. The reply is later shown under the sent message's
        // own id.
        intent.getStringExtra(EXTRA_MESSAGE_ID) ?: return
        val conversationTitle = intent.getStringExtra(EXTRA_CONVERSATION_TITLE)

        val settings = PushRegistrar.settingsFromContext(context)
        val token = settings.getStringOrNull("jwt_token")
        if (token.isNullOrBlank()) {
            return
        }

        Config.init(settings)
        val httpClient = createHttpClient(settings)
        val messageService = MessageService(httpClient)

        try {
            syncPushConversationArtifacts(
                settings = settings,
                conversationType = conversationType,
                conversationId = conversationId,
            )

            // getOrThrow turns a failed send into an exception, which onReceive logs. An
            // unrecognised type returns after the sync has already run.
            val sent = when (conversationType) {
                "circle" -> messageService.sendCircleMessage(conversationId, replyText).getOrThrow()
                "direct" -> messageService.sendDirectMessage(conversationId, replyText).getOrThrow()
                else -> return
            }

            // The sent reply joins the conversation's notification under its own id, shown as from
            // "You"; the incoming messageId would replace the message it answers.
            PushNotificationManager.showMessageNotification(
                context = context,
                messageId = sent.id,
                messagePreview = replyText,
                senderDisplayName = "You",
                createdAtMillis = System.currentTimeMillis(),
                conversationTitle = conversationTitle,
                replyConversationType = conversationType,
                replyConversationId = conversationId,
            )
        } finally {
            // The client is closed on every exit from the try block, including the early return
            // for an unrecognised type.
            httpClient.close()
        }
    }
}
