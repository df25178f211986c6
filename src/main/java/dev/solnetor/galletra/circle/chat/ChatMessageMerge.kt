package dev.solnetor.galletra.circle.chat

internal const val ENCRYPTED_MESSAGE_PLACEHOLDER = "Encrypted message"

internal const val DELETED_MESSAGE_GHOST_TEXT = ""

/**
 * True only for a message that is encrypted but was never replaced with readable
 * plaintext — i.e. the content is still the bare placeholder and there is an
 * attached ciphertext but we have no decrypted content.
 */
internal fun ChatMessage.isEncryptedPlaceholder(): Boolean =
    content == ENCRYPTED_MESSAGE_PLACEHOLDER &&
            !mlsCiphertext.isNullOrBlank()

/**
 * Merges [this] incoming version with [existing], never replacing readable content
 * with an encrypted placeholder. A deletion on either side wins and clears the
 * content and the MLS bundle.
 */
fun ChatMessage.preferReadableVersion(existing: ChatMessage?): ChatMessage {
    // With nothing stored to merge against, the incoming version is returned as is, even if it is
    // only a placeholder.
    if (existing == null) return this

    val deleted = isDeleted || existing.isDeleted
    val content =
        when {
            deleted -> DELETED_MESSAGE_GHOST_TEXT
            // Falls back only when the stored copy is readable; if both are placeholders, the
            // incoming one is kept.
            isEncryptedPlaceholder() && !existing.isEncryptedPlaceholder() -> existing.content
            else -> content
        }

    // Only the avatar falls back to [existing]; the MLS bundle comes from the incoming version.
    return copy(
        senderAvatarUrl = senderAvatarUrl ?: existing.senderAvatarUrl,
        content = content,
        isDeleted = deleted,
        mlsCiphertext = if (deleted) null else mlsCiphertext,
        mlsCommit = if (deleted) null else mlsCommit,
        mlsWelcome = if (deleted) null else mlsWelcome,
    )
}

/**
 * Merges a freshly-fetched [this] list with the [existing] messages
 * per-message, keeping the more readable version of each overlapping message.
 */
fun List<ChatMessage>.reconcileWith(existing: List<ChatMessage>): List<ChatMessage> {
    // When either list is empty there is nothing to pair, so the fetched list is returned as is.
    if (isEmpty() || existing.isEmpty()) return this
    val existingById = existing.associateBy { it.id }
    return map { incoming -> incoming.preferReadableVersion(existingById[incoming.id]) }
}

/**
 * Upserts [message] into [this] list (matched by id), preferring whichever version is
 * more readable. Returns this list unchanged when the merged message equals the
 * existing one, so callers can compare by reference to decide whether to commit the new list.
 */
fun List<ChatMessage>.upsertPreservingReadable(message: ChatMessage): List<ChatMessage> {
    val index = indexOfFirst { it.id == message.id }
    // An unknown id is appended at the end, so the list order does not follow createdAt here.
    if (index == -1) return this + message

    val existing = this[index]
    val next = message.preferReadableVersion(existing)
    // Relies on data-class equality, so an identical re-delivery keeps the same list reference.
    if (next == existing) return this

    // Copies before writing, so the receiver list is never mutated.
    return toMutableList().also { it[index] = next }
}

/**
 * Same `id`, but `content` is the ghost, the MLS bundle is nulled and the message
 * is marked as deleted and sent.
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
