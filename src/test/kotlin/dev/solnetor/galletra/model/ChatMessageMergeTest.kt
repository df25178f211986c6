/*
 * Tests the merge rules for copies of a ChatMessage. They cover when a message counts as an
 * encrypted placeholder and how preferReadableVersion picks between a stored copy and an incoming
 * one. They also cover how reconcileWith and upsertPreservingReadable apply that choice per id
 * across lists. Last, toDeletedGhost turns a message into a deletion marker that stays deleted on
 * whichever side of a merge it arrives.
 */
package dev.solnetor.galletra.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatMessageMergeTest {
    /**
     * Builds a message with a fixed sender and time; the ciphertext defaults to a non-empty value,
     * so a placeholder counts as encrypted unless a test passes otherwise.
     */
    private fun msg(id: String, content: String, ciphertext: String? = "c2lnbmVk", avatar: String? = null) =
        ChatMessage(id, "u1", "alice", avatar, content, "2025-01-01T10:00:00Z", mlsCiphertext = ciphertext)

    @Test
    fun placeholderNeedsCiphertext() {
        assertTrue(msg("1", ENCRYPTED_MESSAGE_PLACEHOLDER).isEncryptedPlaceholder())
        // An empty ciphertext alone is enough to stop the placeholder text counting as encrypted.
        assertFalse(msg("1", ENCRYPTED_MESSAGE_PLACEHOLDER, ciphertext = "").isEncryptedPlaceholder())
        assertFalse(msg("1", "hi").isEncryptedPlaceholder())
    }

    @Test
    fun readableTextAndAvatarSurviveAPlaceholderCopy() {
        // The receiver is the stored placeholder and the argument is the readable copy; the result
        // takes both its text and its avatar.
        val merged = msg("1", ENCRYPTED_MESSAGE_PLACEHOLDER).preferReadableVersion(msg("1", "hello", avatar = "a.png"))
        assertEquals("hello", merged.content)
        assertEquals("a.png", merged.senderAvatarUrl)
        // a readable incoming copy wins over the stored one
        assertEquals("edited", msg("1", "edited").preferReadableVersion(msg("1", "hello")).content)
    }

    @Test
    fun reconcileKeepsDecryptedTextById() {
        val page = listOf(msg("1", ENCRYPTED_MESSAGE_PLACEHOLDER), msg("2", ENCRYPTED_MESSAGE_PLACEHOLDER))
        // Message 2 takes its text from the entry with the same id in the other list, message 1
        // has no match and stays a placeholder, and the page order is kept.
        val result = page.reconcileWith(listOf(msg("2", "two")))
        assertEquals(listOf(ENCRYPTED_MESSAGE_PLACEHOLDER, "two"), result.map { it.content })
    }

    @Test
    fun upsertAppendsReplacesAndKeepsIdentityWhenUnchanged() {
        val list = listOf(msg("1", "one"))
        assertEquals(listOf("1", "2"), list.upsertPreservingReadable(msg("2", "two")).map { it.id })
        // An incoming placeholder for a message that is already readable changes nothing, so the
        // very same list instance comes back.
        assertSame(list, list.upsertPreservingReadable(msg("1", ENCRYPTED_MESSAGE_PLACEHOLDER)))
        assertEquals("uno", list.upsertPreservingReadable(msg("1", "uno")).single().content)
    }

    @Test
    fun deletionWinsOnEitherSideAndDropsTheMlsBundle() {
        // The ghost is built from a failed message that carries a commit, which shows that the
        // send status and both MLS fields are reset.
        val ghost = msg("1", "hello").copy(sendStatus = SendStatus.FAILED, mlsCommit = "c").toDeletedGhost()
        assertEquals(DELETED_MESSAGE_GHOST_TEXT, ghost.content)
        assertTrue(ghost.isDeleted)
        assertEquals(SendStatus.SENT, ghost.sendStatus)
        assertEquals(null, ghost.mlsCiphertext)
        assertEquals(null, ghost.mlsCommit)
        // a readable copy arriving after the deletion does not bring the text back
        val merged = msg("1", "hello", avatar = "a.png").preferReadableVersion(ghost)
        assertTrue(merged.isDeleted)
        assertEquals(DELETED_MESSAGE_GHOST_TEXT, merged.content)
        assertEquals(null, merged.mlsCiphertext)
        // Deletion also wins when the ghost is the receiver and the readable copy is the argument.
        assertTrue(msg("1", "hello").toDeletedGhost().preferReadableVersion(msg("1", "hello")).isDeleted)
        assertEquals(DELETED_MESSAGE_GHOST_TEXT, listOf(msg("1", "hello")).upsertPreservingReadable(ghost).single().content)
    }
}
