/*
 * Handles the inline reply action of a message notification. It reads the typed text and
 * conversation extras from the broadcast and sends the reply through MessageService, but only when
 * a non-blank JWT is stored. It then posts a notification showing the sent message as coming from
 * "You". The work runs on a background coroutine, and goAsync keeps the broadcast pending until
 * finish is called.
 */
package dev.solnetor.galletra.core.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.RemoteInput
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.circle.chat.MessageService
import dev.solnetor.galletra.createHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.io.use

class PushReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync lets work continue after onReceive returns. The finish call in the finally block
        // runs on every path, including early returns and exceptions, so the broadcast is always
        // completed.
        val pendingResult = goAsync()
        receiverScope.launch {
            try {
                handleReply(context, intent)
            } catch (e: Exception) {
                Log.w("GalletraPush", "Inline reply handling failed", e)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private suspend fun handleReply(context: Context, intent: Intent) {
        // A missing RemoteInput bundle ends handling with nothing sent. So does text that is blank
        // after trimming: for example, "  " trims to "" and returns.
        val remoteInput = RemoteInput.getResultsFromIntent(intent) ?: return
        val replyText = remoteInput.getCharSequence("reply_text")
            ?.toString()
            ?.trim()
            .orEmpty()
        if (replyText.isBlank()) return

        // The type is lowercased so that "Circle" matches the "circle" branch below. A missing
        // required extra aborts the reply.
        val conversationType = intent.getStringExtra(EXTRA_CONVERSATION_TYPE)?.lowercase() ?: return
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: return
        @Suppress("UNUSED_VARIABLE")
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID) ?: return
        val conversationTitle = intent.getStringExtra(EXTRA_CONVERSATION_TITLE)

        val settings = PushRegistrar.settingsFromContext(context)
        val jwt = settings.getStringOrNull("jwt_token")
        // No reply is sent unless a non-blank JWT is stored.
        if (jwt.isNullOrBlank()) return

        // Config.init runs before createHttpClient, so the client is built after the config is set
        // from the same settings.
        Config.init(settings)
        // use closes the client when the block ends, including on the early return for an unknown
        // type.
        createHttpClient(settings).use { client ->
            val messageService = MessageService(client)

            // Sync conversation artifacts before sending the reply.
            syncPushConversationArtifacts(
                settings = settings,
                conversationType = conversationType,
                conversationId = conversationId
            )

            // Only "circle" and "direct" send a message. Any other type returns with nothing sent
            // and no notification posted.
            val sentMessage = when (conversationType) {
                "circle" -> messageService.sendCircleMessage(conversationId, replyText).getOrThrow()
                "direct" -> messageService.sendDirectMessage(conversationId, replyText).getOrThrow()
                else -> return
            }

            // The notification uses the id of the sent message returned by the send call, with the
            // local current time as its timestamp.
            PushNotificationManager.showMessageNotification(
                context = context,
                messageId = sentMessage.id,
                body = replyText,
                senderName = "You",
                createdAt = System.currentTimeMillis(),
                conversationTitle = conversationTitle,
                conversationType = conversationType,
                conversationId = conversationId
            )
        }
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed reply from cancelling the shared scope, so later replies
         * can still launch.
         */
        val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        const val EXTRA_CONVERSATION_TYPE = "extra_conversation_type"
        const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
        const val EXTRA_MESSAGE_ID = "extra_message_id"
        const val EXTRA_CONVERSATION_TITLE = "extra_conversation_title"
    }
}
