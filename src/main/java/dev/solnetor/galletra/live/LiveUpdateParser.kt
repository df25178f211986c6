/*
 * Turns a raw JSON live-update string into a typed LiveUpdate by reading its kind field and
 * decoding the matching class. An unknown kind or any decode failure gives null. Message updates
 * take their own path: plaintext is resolved through MlsCryptoBridge before a ChatMessage is
 * built, and the update may be dropped.
 */
package dev.solnetor.galletra.live

import dev.solnetor.galletra.crypto.MlsCryptoBridge
import dev.solnetor.galletra.model.ChatMessage
import dev.solnetor.galletra.model.ENCRYPTED_MESSAGE_PLACEHOLDER
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LiveUpdateParser {
    /**
     * ignoreUnknownKeys lets payloads carry fields the data classes don't declare without failing
     * the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(raw: String): LiveUpdate? =
        runCatching {
            val element = json.parseToJsonElement(raw)
            // When kind is absent, null is returned directly from parse; a non-object root makes
            // jsonObject throw, which runCatching turns into null.
            val kind = element.jsonObject["kind"]?.jsonPrimitive?.content ?: return null
            // Each branch decodes the whole element again, so a payload with a known kind but
            // missing required fields throws and ends as null.
            when (kind) {
                "message" -> decodeMessageUpdate(element)
                "circle" -> json.decodeFromJsonElement<CircleLiveUpdate>(element)
                "event" -> json.decodeFromJsonElement<EventLiveUpdate>(element)
                "mlsArtifact" -> json.decodeFromJsonElement<MlsArtifactLiveUpdate>(element)
                "location" -> json.decodeFromJsonElement<LocationLiveUpdate>(element)
                else -> null
            }
        }.getOrNull()

    /**
     * Returns null when the message is to be hidden, otherwise an update whose content is the best
     * text available.
     */
    private fun decodeMessageUpdate(element: JsonElement): MessageLiveUpdate? {
        val raw = json.decodeFromJsonElement<RawMessageLiveUpdate>(element)
        // Key for every bridge call below, e.g. type "group" and id "42" give "group:42".
        val conversationKey = "${raw.conversationType}:${raw.conversationId}"
        // A missing or blank clientMessageId skips the sent-message lookup and leaves this null.
        val senderPlaintext =
            raw.message.clientMessageId
                ?.takeIf { it.isNotBlank() }
                ?.let { clientMessageId ->
                    MlsCryptoBridge.lookupSentMessage(conversationKey, clientMessageId)
                }
        // Looked up even when senderPlaintext is already set.
        val cached = MlsCryptoBridge.lookupDecryptedMessage(conversationKey, raw.message.id)
        // Prefer locally sent plaintext, then the decrypt cache, and only then decrypt the ciphertext.
        val decryptedContent =
            senderPlaintext ?: cached ?: raw.message.mlsCiphertext
                ?.takeIf { it.isNotBlank() }
                ?.let { ciphertext ->
                    MlsCryptoBridge.decryptApplicationMessage(conversationKey, ciphertext)
                }?.also { plaintext ->
                    MlsCryptoBridge.cacheDecryptedMessage(conversationKey, raw.message.id, plaintext)
                }
        // The message is dropped only when all of these hold: nothing was decrypted, the server
        // sent no plain content, a ciphertext exists, and the bridge decides to hide it for this
        // conversation and createdAt.
        if (
            decryptedContent == null &&
            raw.message.content == null &&
            !raw.message.mlsCiphertext.isNullOrBlank() &&
            MlsCryptoBridge.shouldHideUndecryptableMessage(
                conversationKey = conversationKey,
                createdAt = raw.message.createdAt,
            )
        ) {
            // parse passes this null through, so no update is emitted for the message.
            return null
        }

        // Content falls back from decrypted text to server content to
        // ENCRYPTED_MESSAGE_PLACEHOLDER; a blank ciphertext is stored as null.
        return MessageLiveUpdate(
            kind = raw.kind,
            action = raw.action,
            conversationType = raw.conversationType,
            conversationId = raw.conversationId,
            message = ChatMessage(
                id = raw.message.id,
                senderId = raw.message.senderId,
                senderUsername = raw.message.senderUsername,
                content = decryptedContent ?: raw.message.content ?: ENCRYPTED_MESSAGE_PLACEHOLDER,
                createdAt = raw.message.createdAt,
                mlsCiphertext = raw.message.mlsCiphertext?.takeIf { it.isNotBlank() },
                mlsEpoch = raw.message.mlsEpoch,
                mlsWireFormat = raw.message.mlsWireFormat,
                mlsCommit = raw.message.mlsCommit,
                mlsWelcome = raw.message.mlsWelcome,
                payloadVersion = raw.message.payloadVersion,
                clientMessageId = raw.message.clientMessageId,
                conversationSeq = raw.message.conversationSeq,
            ),
        )
    }
}
