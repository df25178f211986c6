/*
 * Checks a full MLS exchange between two members of one circle. Alice signs in and creates a
 * circle, and a second member whose id sorts after hers joins it by code. The app's
 * MlsGroupManager is given both ids with alice as coordinator and sets up the group for the
 * "circle:<id>" conversation, which the second member then joins. Messages then go both ways
 * through MlsCryptoBridge, each encrypted by one side and decrypted by the other.
 */
package dev.solnetor.galletra.crypto

import dev.solnetor.galletra.AppTest
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.SecondMember
import dev.solnetor.galletra.createHttpClient
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.MlsService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The first device's side of a round trip through the app's MlsGroupManager and MlsCryptoBridge. */
class MlsGroupTest : AppTest() {
    @Test
    fun coordinatorAddsTheOtherMemberAndBothReadEachOther() = runBlocking {
        val me = signedInAs("alice").jsonObject["id"]!!.jsonPrimitive.content
        val token = settings.getString("jwt_token", "")
        val circle = call("POST", "/circles", token, """{"name":"Family"}""").jsonObject
        val circleId = circle["id"]!!.jsonPrimitive.content
        // the member with the smallest id coordinates: take a second member that sorts after me
        val bob = generateSequence(1) { it + 1 }.map { SecondMember("bob$it", ::call) }.first { it.id > me }
        bob.joinCircle(circle["joinCode"]!!.jsonPrimitive.content)

        // Config is initialised from the same settings the client is then built from; use closes
        // the client once the group is set up.
        Config.init(settings)
        createHttpClient(settings).use { client ->
            MlsGroupManager(MlsService(client)).ensureGroupMembers("circle", circleId, listOf(me, bob.id), me)
        }
        // The conversation key is the group type and the circle id joined by a colon, matching
        // what was passed to ensureGroupMembers.
        assertTrue(MlsCryptoBridge.isConversationBootstrapped("circle:$circleId"))
        assertTrue(bob.joinGroup(circleId))

        val sent = MlsCryptoBridge.encryptApplicationMessage("circle:$circleId", "hello bob")
        assertEquals("hello bob", bob.read(sent.ciphertext))
        // bob posts through the backend, and the reply's ciphertext is taken from the returned
        // message JSON so alice's side can decrypt it.
        val reply = bob.send(circleId, "hi alice")["mlsCiphertext"]!!.jsonPrimitive.content
        assertEquals("hi alice", MlsCryptoBridge.decryptApplicationMessage("circle:$circleId", reply))
    }
}
