/*
 * Implements MlsCoreOps by forwarding each call to the galletra_mls_core bindings and converting
 * between their records and the MlsCoreOps types. Group state crosses this boundary as a
 * serialized snapshot string: calls take one plus snapshotSecretB64. Calls that produce a new
 * state serialize it with serializeSnapshot, so the caller must keep the returned string for the
 * next call. The object holds no state of its own, and failures surface as InternalException or
 * MlsCoreException.
 */
package dev.solnetor.galletra.crypto

import uniffi.galletra_mls_core.IdentityHandle
import uniffi.galletra_mls_core.InternalException
import uniffi.galletra_mls_core.MlsCoreException
import uniffi.galletra_mls_core.serializeSnapshot

object AndroidMlsCoreOps : MlsCoreOps {
    /**
     * Both identity mappers copy the three fields by name, so a round trip through toFfi and toLib
     * leaves them unchanged.
     */
    private fun IdentityHandle.toLib(): MlsCoreOps.Identity = MlsCoreOps.Identity(userId = userId, deviceId = deviceId, credentialFingerprint = credentialFingerprint)
    private fun MlsCoreOps.Identity.toFfi() = IdentityHandle(userId = userId, deviceId = deviceId, credentialFingerprint = credentialFingerprint)
    /**
     * Arguments are positional, so their order must match the MlsCoreOps.KeyPackageBundle
     * constructor; swapping two fields of the same type would still compile but silently mix them.
     */
    private fun uniffi.galletra_mls_core.KeyPackageBundle.toLib() = MlsCoreOps.KeyPackageBundle(keyPackage, ciphersuite, credentialFingerprint, joinSessionId, joinSessionState)
    /**
     * The updated snapshot is returned serialized, and its epoch is also copied out as a Long so
     * callers need not parse the snapshot to read it.
     */
    private fun uniffi.galletra_mls_core.AddMembersResult.toLib() = MlsCoreOps.AddMembersData(serializeSnapshot(updatedSnapshot), commit, welcome, epoch = updatedSnapshot.epoch.toLong())
    /**
     * Also positional, so the order must match the MlsCoreOps.EncryptedMessage constructor; the
     * epoch is converted with toLong.
     */
    private fun uniffi.galletra_mls_core.ApplicationMessage.toLib() = MlsCoreOps.EncryptedMessage(ciphertext, epoch.toLong(), wireFormat, commit, welcome)

    @Throws(InternalException::class, MlsCoreException::class)
    override fun initIdentity(userId: String, deviceId: String): MlsCoreOps.Identity = uniffi.galletra_mls_core.initIdentity(userId, deviceId).toLib()
    @Throws(InternalException::class, MlsCoreException::class)
    override fun generateKeyPackage(identity: MlsCoreOps.Identity): MlsCoreOps.KeyPackageBundle = uniffi.galletra_mls_core.generateKeyPackage(identity.toFfi()).toLib()
    @Throws(InternalException::class, MlsCoreException::class)
    override fun createGroup(conversationId: String, identity: MlsCoreOps.Identity, snapshotSecretB64: String): String = serializeSnapshot(uniffi.galletra_mls_core.createGroup(conversationId, identity.toFfi(), snapshotSecretB64))
    @Throws(InternalException::class, MlsCoreException::class)
    override fun createJoinSnapshot(conversationId: String, identity: MlsCoreOps.Identity, joinSessionId: String, snapshotSecretB64: String): String = serializeSnapshot(uniffi.galletra_mls_core.createJoinSnapshot(conversationId, identity.toFfi(), joinSessionId, snapshotSecretB64))
    @Throws(InternalException::class, MlsCoreException::class)
    override fun joinGroup(welcomeB64: String, serializedSnapshot: String, snapshotSecretB64: String): String = serializeSnapshot(uniffi.galletra_mls_core.joinGroup(welcomeB64, serializedSnapshot, snapshotSecretB64))
    @Throws(InternalException::class, MlsCoreException::class)
    override fun applyCommit(serializedSnapshot: String, commit: String, snapshotSecretB64: String): String = serializeSnapshot(uniffi.galletra_mls_core.applyCommitMessage(serializedSnapshot, commit, snapshotSecretB64))
    @Throws(InternalException::class, MlsCoreException::class)
    override fun addMembers(serializedSnapshot: String, keyPackages: List<String>, snapshotSecretB64: String): MlsCoreOps.AddMembersData = uniffi.galletra_mls_core.addMembers(serializedSnapshot, keyPackages, snapshotSecretB64).toLib()
    @Throws(InternalException::class, MlsCoreException::class)
    override fun encryptMessage(serializedSnapshot: String, plaintext: String, snapshotSecretB64: String): MlsCoreOps.EncryptedMessage = uniffi.galletra_mls_core.encryptApplicationMessage(serializedSnapshot, plaintext, snapshotSecretB64).toLib()
    /**
     * Returns only the plaintext; no updated snapshot comes back, so the caller's stored snapshot
     * string stays as it was.
     */
    @Throws(InternalException::class, MlsCoreException::class)
    override fun decryptMessage(serializedSnapshot: String, ciphertext: String, snapshotSecretB64: String): String = uniffi.galletra_mls_core.decryptApplicationMessage(serializedSnapshot, ciphertext, snapshotSecretB64)
    @Throws(InternalException::class, MlsCoreException::class)
    override fun exportSnapshot(serializedSnapshot: String, snapshotSecretB64: String): String = serializeSnapshot(uniffi.galletra_mls_core.exportSessionSnapshot(serializedSnapshot, snapshotSecretB64))
    /**
     * The deserialized value is discarded; a snapshot counts as valid when deserializeSnapshot
     * returns without throwing.
     */
    @Throws(InternalException::class, MlsCoreException::class)
    override fun validateSnapshot(serializedSnapshot: String) { uniffi.galletra_mls_core.deserializeSnapshot(serializedSnapshot) }
    @Throws(InternalException::class, MlsCoreException::class)
    override fun restoreJoinSession(serializedState: String) { uniffi.galletra_mls_core.restoreJoinSession(serializedState) }
    /**
     * The Boolean result is passed through unchanged from the bindings.
     */
    @Throws(InternalException::class, MlsCoreException::class)
    override fun removeSession(sessionId: String): Boolean = uniffi.galletra_mls_core.removeSession(sessionId)
}
