package dev.solnetor.galletra

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.server.StubServer
import stubs.server.tokenFor
import uniffi.galletra_mls_core.addMembers
import uniffi.galletra_mls_core.createGroup
import uniffi.galletra_mls_core.createJoinSnapshot
import uniffi.galletra_mls_core.decryptApplicationMessage
import uniffi.galletra_mls_core.encryptApplicationMessage
import uniffi.galletra_mls_core.generateKeyPackage
import uniffi.galletra_mls_core.initIdentity
import uniffi.galletra_mls_core.joinGroup
import uniffi.galletra_mls_core.restoreJoinSession
import uniffi.galletra_mls_core.serializeSnapshot

/**
 * Another member on another device, acting through the backend and the MLS core as that user's app
 * would: publishes a key package, joins the circle's group with its Welcome, sends and reads messages.
 */
class SecondMember(name: String, private val call: (String, String, String, String?) -> JsonElement) {
    val token = StubServer.tokenFor(name)
    val id = call("GET", "/auth/me", token, null).jsonObject["id"]!!.jsonPrimitive.content
    private val secret = Base64.getEncoder().encodeToString(ByteArray(32) { 7 })
    private val identity = initIdentity(id, "device-$name")
    private val bundle = generateKeyPackage(identity)
    private var group: String? = null

    init {
        call("POST", "/mls/key-packages", token, """{"deviceId":"device-$name","keyPackage":"${bundle.keyPackage}",
            "ciphersuite":"${bundle.ciphersuite}","credentialFingerprint":"${bundle.credentialFingerprint}"}""")
    }

    fun joinCircle(code: String): JsonObject =
        call("POST", "/circles/join", token, """{"joinCode":"$code"}""").jsonObject

    /** Opens the Welcome the circle's coordinator published for this device; false while there is none. */
    fun joinGroup(circleId: String): Boolean {
        restoreJoinSession(bundle.joinSessionState)
        val welcomes = call("GET", "/mls/conversations/circle/$circleId/artifacts", token, null).jsonArray
            .map { it.jsonObject }.filter { it["artifactType"]!!.jsonPrimitive.content == "welcome" }
        for (welcome in welcomes) {
            val joinSnapshot = createJoinSnapshot("circle:$circleId", identity, bundle.joinSessionId, secret)
            group = runCatching {
                serializeSnapshot(joinGroup(welcome["artifact"]!!.jsonPrimitive.content, serializeSnapshot(joinSnapshot), secret))
            }.getOrNull() ?: continue
            return true
        }
        return false
    }

    /**
     * Founds the circle's group on this device and adds the device of [keyPackage] (for when the app's user is
     * not the coordinator); the returned function publishes the commit and the Welcome.
     */
    fun foundGroup(circleId: String, keyPackage: String): () -> Unit {
        val added = addMembers(serializeSnapshot(createGroup("circle:$circleId", identity, secret)), listOf(keyPackage), secret)
        group = serializeSnapshot(added.updatedSnapshot)
        return {
            for ((type, artifact) in listOf("commit" to added.commit, "welcome" to added.welcome)) {
                call("POST", "/mls/conversations/circle/$circleId/artifacts", token, """{"mlsGroupId":"circle:$circleId",
                    "artifactType":"$type","artifact":"$artifact","mlsEpoch":${added.updatedSnapshot.epoch}}""")
            }
        }
    }

    /** Posts an encrypted message to the circle; returns the stored wire message. */
    fun send(circleId: String, text: String): JsonObject {
        val sent = encryptApplicationMessage(checkNotNull(group) { "not in the group" }, text, secret)
        return call("POST", "/messages/circle/$circleId", token, """{"mlsCiphertext":"${sent.ciphertext}","mlsEpoch":${sent.epoch},
            "mlsWireFormat":"${sent.wireFormat}","payloadVersion":2,"clientMessageId":"${UUID.randomUUID()}"}""").jsonObject
    }

    fun read(ciphertext: String): String = decryptApplicationMessage(checkNotNull(group), ciphertext, secret)
}
