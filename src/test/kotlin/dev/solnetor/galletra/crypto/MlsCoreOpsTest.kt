/*
 * Tests the app's adapter over the MLS core with two devices that each keep their group state as a
 * snapshot encrypted under their own secret. joined() builds the shared setup: the creator adds
 * the second device's key package, and the second device restores its join session and opens the
 * Welcome. The tests then exchange messages both ways and check that a Welcome or a snapshot
 * cannot be opened with the wrong join session or secret.
 */
package dev.solnetor.galletra.crypto

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import uniffi.galletra_mls_core.MlsCoreException

/** Two devices through the app's adapter to the native core (the stand-in library, loaded by JNA). */
class MlsCoreOpsTest {
    /**
     * The tests go through the MlsCoreOps interface, implemented by the adapter object the app
     * uses.
     */
    private val core: MlsCoreOps = AndroidMlsCoreOps
    private val secretA = Base64.getEncoder().encodeToString(ByteArray(32) { 1 })
    /**
     * Each device has its own fixed secret, so the second test can use one device's secret on the
     * other's snapshot.
     */
    private val secretB = Base64.getEncoder().encodeToString(ByteArray(32) { 2 })
    /**
     * Changes with each test instance, so identities and groups made by different tests never
     * share a conversation name.
     */
    private val conversation = "circle:${System.nanoTime()}"

    private fun joined(): Triple<String, String, MlsCoreOps.KeyPackageBundle> {
        val alice = core.initIdentity("alice-$conversation", "phone")
        val bob = core.initIdentity("bob-$conversation", "tablet")
        val bobPackage = core.generateKeyPackage(bob)
        val group = core.createGroup(conversation, alice, secretA)
        val added = core.addMembers(group, listOf(bobPackage.keyPackage), secretA)
        // Adding the one member yields epoch 1.
        assertEquals(1L, added.epoch)
        // the creator's own commit comes back unchanged
        assertEquals(added.epoch, core.applyCommit(added.updatedSnapshotJson, added.commit, secretA).let { core.exportSnapshot(it, secretA) }.let { epochOf(it) })
        // The join session state from the key package must be restored before a join snapshot can
        // be made for its session id.
        core.restoreJoinSession(bobPackage.joinSessionState)
        val joinSnapshot = core.createJoinSnapshot(conversation, bob, bobPackage.joinSessionId, secretB)
        val bobGroup = core.joinGroup(added.welcome, joinSnapshot, secretB)
        return Triple(added.updatedSnapshotJson, bobGroup, bobPackage)
    }

    /**
     * Reads the epoch number from the exported snapshot's JSON text; the !! throws if no epoch
     * field is present.
     */
    private fun epochOf(snapshot: String) = Regex("\"epoch\"\\s*:\\s*(\\d+)").find(snapshot)!!.groupValues[1].toLong()

    @Test
    fun membersReadEachOthersMessagesBothWays() {
        val (aliceGroup, bobGroup, _) = joined()
        for (text in listOf("hello bob", "second")) {
            val sent = core.encryptMessage(aliceGroup, text, secretA)
            // Application messages do not advance the epoch, so each one is sent at epoch 1.
            assertEquals(1L, sent.epoch)
            assertEquals(text, core.decryptMessage(bobGroup, sent.ciphertext, secretB))
        }
        for (text in listOf("hi alice", "again")) {
            val sent = core.encryptMessage(bobGroup, text, secretB)
            assertEquals(text, core.decryptMessage(aliceGroup, sent.ciphertext, secretA))
        }
    }

    @Test
    fun aWelcomeOpensOnlyForItsSessionAndAWrongSecretFails() {
        val (aliceGroup, _, _) = joined()
        val carol = core.initIdentity("carol-$conversation", "laptop")
        val carolPackage = core.generateKeyPackage(carol)
        val dave = core.initIdentity("dave-$conversation", "laptop")
        val davePackage = core.generateKeyPackage(dave)
        val added = core.addMembers(aliceGroup, listOf(carolPackage.keyPackage), secretA)
        val daveJoin = core.createJoinSnapshot(conversation, dave, davePackage.joinSessionId, secretB)
        // The Welcome was made for carol's key package, so dave's join snapshot cannot open it.
        assertThrows(MlsCoreException::class.java) { core.joinGroup(added.welcome, daveJoin, secretB) }

        val error = assertThrows(MlsCoreException::class.java) {
            core.exportSnapshot(added.updatedSnapshotJson, secretB)
        }
        // The creator's snapshot is opened with the other device's secret, and the core reports it
        // with this message.
        assertTrue(error.message!!.contains("snapshot decryption failed"))
    }
}
