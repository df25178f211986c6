package dev.solnetor.galletra.model

const val ENCRYPTED_MESSAGE_PLACEHOLDER = "Encrypted message"

/**
 * Only a placeholder that also carries ciphertext counts, so a plain message with the same text
 * stays readable.
 */
fun ChatMessage.isEncryptedPlaceholder(): Boolean =
    content == ENCRYPTED_MESSAGE_PLACEHOLDER && !mlsCiphertext.isNullOrBlank()

/**
 * Text a deleted message shows; the list draws its own "deleted" label for it.
 */
const val DELETED_MESSAGE_GHOST_TEXT = ""

/**
 * Keeps earlier decrypted text when the incoming copy is still the placeholder; an incoming null
 * avatar falls back to the earlier one. A deletion on either side wins and clears the content and
 * the MLS bundle.
 */
fun ChatMessage.preferReadableVersion(existing: ChatMessage?): ChatMessage {
    if (existing == null) return this

    val deleted = isDeleted || existing.isDeleted
    return copy(
        senderAvatarUrl = senderAvatarUrl ?: existing.senderAvatarUrl,
        content = when {
            deleted -> DELETED_MESSAGE_GHOST_TEXT
            isEncryptedPlaceholder() && !existing.isEncryptedPlaceholder() -> existing.content
            else -> content
        },
        isDeleted = deleted,
        mlsCiphertext = if (deleted) null else mlsCiphertext,
        mlsCommit = if (deleted) null else mlsCommit,
        mlsWelcome = if (deleted) null else mlsWelcome,
    )
}

fun List<ChatMessage>.reconcileWith(existing: List<ChatMessage>): List<ChatMessage> {
    if (isEmpty() || existing.isEmpty()) return this
    val existingById = existing.associateBy { it.id }
    return map { incoming ->
        incoming.preferReadableVersion(existingById[incoming.id])
    }
}

fun List<ChatMessage>.upsertPreservingReadable(message: ChatMessage): List<ChatMessage> {
    val index = indexOfFirst { it.id == message.id }
    return if (index == -1) {
        this + message
    } else {
        val merged = message.preferReadableVersion(this[index])
        // Returns the same list when nothing changed, so callers can compare by identity.
        if (merged == this[index]) {
            this
        } else {
            toMutableList().also { it[index] = merged }
        }
    }
}

/**
 * Same id, but the content is the ghost text, the MLS bundle is dropped and the message is marked
 * as deleted and sent, so it keeps its place in the list.
 */
fun ChatMessage.toDeletedGhost(): ChatMessage =
    copy(
        content = DELETED_MESSAGE_GHOST_TEXT,
        isDeleted = true,
        mlsCiphertext = null,
        mlsCommit = null,
        mlsWelcome = null,
        sendStatus = SendStatus.SENT,
    )
