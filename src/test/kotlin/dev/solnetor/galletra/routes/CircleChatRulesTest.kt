/*
 * Exercises CircleChatController with the app's message, event, offline-cache and MLS services
 * over an HTTP client whose sends are intercepted. The interceptor logs each request as its method
 * plus the decoded path. It can also fail the next request that matches a prefix, and hold message
 * posts until they are released. Everything the controller launches runs under one SupervisorJob,
 * so settle joins that job's children before each assertion. The tests cover pending and failed
 * sends with retry, deletion ghosts, paging older messages, refetching undecryptable pages, live
 * MLS artifacts, and who may edit or delete.
 */
package dev.solnetor.galletra.routes

import dev.solnetor.galletra.AppTest
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.SecondMember
import dev.solnetor.galletra.createHttpClient
import dev.solnetor.galletra.crypto.MlsCryptoBridge
import dev.solnetor.galletra.live.LiveUpdateKind
import dev.solnetor.galletra.live.LiveUpdateParser
import dev.solnetor.galletra.live.MessageLiveUpdate
import dev.solnetor.galletra.model.ChatMessage
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.SendStatus
import dev.solnetor.galletra.model.User
import dev.solnetor.galletra.service.EventService
import dev.solnetor.galletra.service.MessageService
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.MlsService
import dev.solnetor.galletra.service.OfflineCacheService
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpMethod
import java.io.IOException
import java.net.URLDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The chat controller's rules against the stand-in backend, with the app's services but no screen. */
class CircleChatRulesTest : AppTest() {
    private lateinit var alice: User
    private lateinit var circle: Circle

    /** Requests the controller made ("GET /messages/circle/…?limit=40"), and switches to fail or hold some. */
    private val requests = mutableListOf<String>()
    /**
     * The first request whose line starts with this prefix throws IOException("offline") and
     * clears the switch, so only one request fails.
     */
    @Volatile private var failNext: String? = null
    /**
     * While this is set, every POST to a messages path suspends until the deferred completes.
     */
    @Volatile private var holdSends: CompletableDeferred<Unit>? = null
    /**
     * Parent of the controller's scope; SupervisorJob keeps one failed child from cancelling the
     * others that settle waits on.
     */
    private val job = SupervisorJob()

    /**
     * Built lazily, so the client is created only after signIn has filled the settings.
     */
    private val client by lazy {
        createHttpClient(settings).also { client ->
            client.plugin(HttpSend).intercept { request ->
                val line = "${request.method.value} ${URLDecoder.decode(request.url.buildString().removePrefix(baseUrl), "UTF-8")}"
                // The list is locked because the controller sends from Dispatchers.Default threads
                // while the tests read it.
                synchronized(requests) { requests += line }
                if (failNext != null && line.startsWith(failNext!!)) throw IOException("offline").also { failNext = null }
                // The hold comes before execute, so a held message has not reached the backend
                // yet.
                if (request.method == HttpMethod.Post && "/messages/" in line) holdSends?.await()
                execute(request)
            }
        }
    }

    @Before
    fun signIn() {
        Config.init(settings)
        val me = signedInAs("alice").jsonObject
        alice = User(me["id"]!!.jsonPrimitive.content, "alice")
        val created = call("POST", "/circles", settings.getString("jwt_token", ""), """{"name":"Rules"}""").jsonObject
        // The circle starts with alice as its only member; the join code is kept for tests that
        // add bob.
        circle = Circle(created["id"]!!.jsonPrimitive.content, "Rules", created["joinCode"]!!.jsonPrimitive.content, memberIds = listOf(alice.id))
    }

    /**
     * Each call makes a new controller over the same client and job, with alice as the current
     * user.
     */
    private fun controller() = CircleChatController(
        circle, alice, MessageService(client), EventService(client), OfflineCacheService(settings),
        MlsGroupManager(MlsService(client)), CoroutineScope(job + Dispatchers.Default),
    )

    /** Waits for everything the controller launched. */
    private fun settle() = runBlocking { job.children.toList().joinAll() }

    private fun messageGets() = synchronized(requests) { requests.filter { it.startsWith("GET /messages/circle") } }

    /**
     * Sets the draft, sends it and waits, so the send has finished before the caller goes on.
     */
    private fun CircleChatController.send(text: String) {
        messageText = text
        sendMessage()
        settle()
    }

    @Test
    fun aMessageShowsAsPendingUntilSentAndABlankOneIsNotSent() {
        val chat = controller()
        chat.send("  ")
        // A whitespace-only draft adds no local message and sends no POST.
        assertTrue(chat.messages.isEmpty() && requests.none { it.startsWith("POST") })

        holdSends = CompletableDeferred()
        chat.messageText = "hello"
        chat.sendMessage()
        // The pending copy appears while the POST is held, so it can be seen before the server
        // answers.
        waitUntil { chat.messages.isNotEmpty() }
        val pending = chat.messages.single()
        assertEquals(SendStatus.SENDING to "hello", pending.sendStatus to pending.content)
        // The draft is cleared as soon as the send starts.
        assertEquals("", chat.messageText)

        holdSends!!.complete(Unit)
        settle()
        val sent = chat.messages.single()
        assertEquals(SendStatus.SENT to "hello", sent.sendStatus to sent.content)
        // The sent message takes the pending copy's single slot under the id the server gave it.
        assertFalse(sent.id == pending.id)
    }

    @Test
    fun aFailedSendStaysAsFailedAndItsRetryKeepsTheDraft() {
        val chat = controller()
        // Only the first matching POST fails; the retry below goes through.
        failNext = "POST /messages/circle"
        chat.send("first")
        val failed = chat.messages.single()
        assertEquals(SendStatus.FAILED, failed.sendStatus)
        assertEquals("offline", chat.errorMessage)

        chat.messageText = "draft"
        // The retry resends the failed message's own text in its place, without using or clearing
        // the current draft.
        chat.sendMessage(retryMessage = failed)
        settle()
        assertEquals(listOf("first" to SendStatus.SENT), chat.messages.map { it.content to it.sendStatus })
        assertNull(chat.errorMessage)
        assertEquals("draft", chat.messageText)
    }

    @Test
    fun aDeletedMessageLeavesAGhostAlsoWhenDeletedElsewhere() {
        val chat = controller()
        chat.send("bye")
        chat.send("edit me")
        chat.deleteMessage(chat.messages[0])
        settle()
        // The deleted message keeps its place as an empty, deleted ghost.
        assertEquals(listOf("" to true, "edit me" to false), chat.messages.map { it.content to it.isDeleted })
        assertTrue(requests.any { it.startsWith("DELETE /messages/") })
        // The server keeps a tombstone in its place, which a reload shows as the same ghost
        chat.loadMessages()
        settle()
        assertEquals(listOf("" to true, "edit me" to false), chat.messages.map { it.content to it.isDeleted })

        // Deleted elsewhere while being edited: the ghost replaces it and the draft comes back
        chat.messageText = "draft"
        // The draft typed before editing is what the field holds again after the live delete
        // below.
        chat.startEditing(chat.messages[1])
        // The live update's payload is the message being edited.
        runBlocking { chat.handleLiveUpdate(MessageLiveUpdate(LiveUpdateKind.MESSAGE, "delete", "circle", circle.id, chat.messages[1])) }
        assertTrue(chat.messages.all { it.isDeleted })
        assertNull(chat.editingMessageId)
        assertEquals("draft", chat.messageText)
    }

    @Test
    fun olderPagesLoadBeforeTheOldestMessageUntilThereAreNoMore() {
        val chat = controller()
        (1..45).forEach { chat.send("m$it") }
        // After 45 sends, a fresh load asks for a page of 40.
        chat.loadMessages()
        settle()
        // The first load brings the newest 40 (m6 to m45) and reports that more exist.
        assertEquals(40, chat.messages.size)
        assertTrue(chat.hasMoreMessages)

        val oldest = chat.messages.first().createdAt
        chat.loadMessages(loadOlder = true)
        settle()
        // The older page is requested before the oldest loaded timestamp; it returns m1 to m5,
        // fewer than 40, so hasMoreMessages turns false.
        assertTrue(messageGets().last().endsWith("before=$oldest"))
        assertEquals((1..45).map { "m$it" }, chat.messages.map { it.content })
        assertFalse(chat.hasMoreMessages)

        val gets = messageGets().size
        chat.loadMessages(loadOlder = true)
        settle()
        // With nothing more to load, another older-page request sends no GET.
        assertEquals(gets, messageGets().size)
    }

    @Test
    fun undecryptableMessagesAreFetchedAgainThreeTimesOrUntilTheyRead() {
        val bob = SecondMember("bob", ::call).also { it.joinCircle(circle.joinCode!!) }
        // bob posts an arbitrary ciphertext directly, so alice's device cannot decrypt it.
        call("POST", "/messages/circle/${circle.id}", bob.token, """{"mlsCiphertext":"bm90IGZvciB5b3U=","mlsEpoch":1}""")
        val chat = controller()
        chat.loadMessages()
        settle()
        // One load plus three refetches of the undecryptable page gives four GETs; after that the
        // placeholder text stays and recovery has stopped.
        assertEquals(4, messageGets().size)
        assertTrue(chat.messages.single().content == "Encrypted message" && !chat.isRecoveringEncryptedMessages)

        // bob founds the group with alice's device; her first sync fails, so only the retry reads his message
        val keyPackage = MlsCryptoBridge.generateKeyPackagePayload()!!.keyPackage
        // foundGroup returns a publish step, invoked here at once, that puts the group's commit
        // and Welcome on the backend.
        bob.foundGroup(circle.id, keyPackage)()
        bob.send(circle.id, "now you can read this")
        // The next MLS conversation sync fails once, so the first refetch still cannot read the
        // message.
        failNext = "GET /mls/conversations"
        chat.loadMessages()
        settle()
        // Two more GETs: the load and one refetch, after which the message reads, fewer than the
        // three refetches allowed.
        assertEquals(6, messageGets().size)
        assertEquals(listOf("now you can read this"), chat.messages.map { it.content })
    }

    @Test
    fun aGroupUpdateArrivingLiveIsAppliedAndThePageReloads() {
        val bob = SecondMember("bob", ::call).also { it.joinCircle(circle.joinCode!!) }
        // The group is founded with alice's key package but not yet published, so bob's next
        // message is sealed for a group alice has not joined.
        val publish = bob.foundGroup(circle.id, MlsCryptoBridge.generateKeyPackagePayload()!!.keyPackage)
        bob.send(circle.id, "sealed before you joined")
        val chat = controller()
        chat.loadMessages()
        settle()
        assertEquals("Encrypted message", chat.messages.single().content)

        // The commit, then the Welcome, as the live socket delivers them
        publish()
        // Each stored artifact is wrapped in the live socket's JSON shape and passed through
        // LiveUpdateParser, in the order the backend lists them.
        for (artifact in call("GET", "/mls/conversations/circle/${circle.id}/artifacts", settings.getString("jwt_token", "")).jsonArray) {
            runBlocking { chat.handleLiveUpdate(LiveUpdateParser().parse("""{"kind":"mlsArtifact","action":"create","artifact":$artifact}""")!!) }
            // Settling after each artifact applies it before the next one arrives.
            settle()
        }
        assertTrue(chat.isConversationBootstrapped)
        assertEquals("sealed before you joined", chat.messages.single().content)
    }

    @Test
    fun onlyOwnSentMessagesCanBeEditedOrDeleted() {
        val chat = controller()
        // The id combines sender, status and deletion flag, so every test message is distinct.
        fun msg(sender: String, status: SendStatus = SendStatus.SENT, deleted: Boolean = false) =
            ChatMessage("$sender-$status-$deleted", sender, sender, content = "hi", createdAt = "2025-01-01T10:00:00Z", sendStatus = status, isDeleted = deleted)
        val own = msg(alice.id)
        // Of these, only a SENT, undeleted message from alice passes both checks; bob's message
        // and alice's sending, failed and deleted ones all fail.
        val others = listOf(msg("bob"), msg(alice.id, SendStatus.SENDING), msg(alice.id, SendStatus.FAILED), msg(alice.id, deleted = true))
        assertTrue(chat.canEditMessage(own) && chat.canDeleteMessage(own))
        assertTrue(others.none { chat.canEditMessage(it) || chat.canDeleteMessage(it) })

        // Acting on another member's message anyway is ignored: no edit starts and no DELETE is
        // sent.
        chat.startEditing(others[0])
        chat.deleteMessage(others[0])
        settle()
        assertNull(chat.editingMessageId)
        assertTrue(requests.none { it.startsWith("DELETE") })
    }

    /**
     * Polls without idling any looper, since the controller runs on Dispatchers.Default, and fails
     * with check once the time is up.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
