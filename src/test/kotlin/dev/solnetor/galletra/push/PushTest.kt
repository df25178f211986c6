/*
 * Drives the app's push handling under Robolectric. A data message goes to
 * GalletraFirebaseMessagingService, which enqueues unique work named after the message id; that
 * work loads the message and posts conversation notifications on the "secure-messages" channel.
 * The tests cover FCM token upload and sign-out, the notification thread and its inline reply, and
 * clearing history on open, swipe or deletion. They also cover the location share prompt, silence
 * while the app is open, and which worker outcomes are retried. Before each test the singletons
 * are rebuilt as the manifest's providers would build them and the network is marked online; all
 * work is cancelled afterwards.
 */
package dev.solnetor.galletra.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import dev.solnetor.galletra.AppTest
import dev.solnetor.galletra.Config
import dev.solnetor.galletra.MainActivity
import dev.solnetor.galletra.SecondMember
import dev.solnetor.galletra.createHttpClient
import dev.solnetor.galletra.service.AuthService
import dev.solnetor.galletra.service.MlsGroupManager
import dev.solnetor.galletra.service.MlsService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StubServer
import stubs.server.tokenFor

class PushTest : AppTest() {
    /**
     * Id of the signed-in user, set by each test through signedInAs or signedInAmong before
     * anything reads it.
     */
    private lateinit var me: String
    private val myToken get() = settings.getString("jwt_token", "")
    private val workManager get() = WorkManager.getInstance(app)
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val shadeNotifications get() = shadowOf(notificationManager).allNotifications
    /**
     * Keeps conversation notifications only: the FLAG_GROUP_SUMMARY bit test leaves out the group
     * summary posted on the same channel.
     */
    private val messageNotifications get() = shadeNotifications.filter { it.channelId == "secure-messages" && it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }

    @Before
    fun startAsTheHostWould() {
        // The host runs the manifest's content providers when the app starts; Robolectric installs none.
        // Singletons an earlier test left in this sandbox are dropped first, so these start anew.
        FirebaseApp.clearInstancesForTest()
        // Reflection clears WorkManager's static default instance and its delegate, so the startup
        // provider below creates a fresh WorkManager for this sandbox.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        // AppInitializer keeps its own static instance; clearing it lets InitializationProvider
        // run the app's initializers again instead of treating them as done.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Firebase is set up first; the androidx startup provider then runs the initializers,
        // which include WorkManager's.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "dev.solnetor.galletra.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "dev.solnetor.galletra.androidx-startup")
        // An online device: WorkManager starts network-bound work only on a validated network
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Only the active network gets these capabilities, and that is the network the online
        // check looks at.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        // This runtime grant is needed for notifications to be posted on API levels that require
        // POST_NOTIFICATIONS; without it the shade would stay empty.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun cancelWork() {
        // Blocks until the cancellation is applied, so no worker from this test is still running
        // when the next test resets the singletons.
        workManager.cancelAllWork().result.get()
    }

    /** Runs the main looper (where WorkManager starts workers and receivers run) until [done] holds. */
    private fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
        // done is checked before each pass, so a condition that already holds returns at once;
        // check throws IllegalStateException on timeout.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives WorkManager's background threads time to progress between
            // main-looper passes.
            Thread.sleep(20)
        }
    }

    /**
     * Each call builds and creates a new service instance.
     */
    private fun service() = Robolectric.buildService(GalletraFirebaseMessagingService::class.java).create().get()

    /** FCM hands a data message to the app's messaging service. */
    private fun deliver(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    /** Delivers a new-message push and waits until its worker is done or waits for a retry. */
    private fun push(messageId: String): WorkInfo {
        deliver("messageId" to messageId)
        lateinit var work: WorkInfo
        waitFor {
            // single() fails if the push enqueued no unique work for this id.
            work = workManager.getWorkInfosForUniqueWork("encrypted-push-$messageId").get().single()
            // Stops once the work has finished, or once it is ENQUEUED again after at least one
            // run, which is how a retry shows; ENQUEUED before any attempt keeps waiting.
            work.state.isFinished || work.state == WorkInfo.State.ENQUEUED && work.runAttemptCount > 0
        }
        return work
    }

    /**
     * Renders each message of the notification's MessagingStyle as "sender: text"; the !! fails
     * the test if the notification has no MessagingStyle.
     */
    private fun thread(notification: Notification) =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!.messages.map { "${it.person?.name}: ${it.text}" }

    /**
     * Picks the one conversation notification whose title starts with the circle name; single
     * fails if none or several match.
     */
    private fun notificationOf(circleName: String) =
        messageNotifications.single { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith(circleName) }

    /** Posts [text] encrypted to [circle] as this member's app would; returns the message id. */
    private fun SecondMember.says(circle: String, text: String) = send(circle, text)["id"]!!.jsonPrimitive.content

    /**
     * Reads from the backend the ids the signed-in user currently shares location with.
     */
    private fun sharedWith() = call("GET", "/location/sharing", myToken).jsonObject["sharedWith"]!!.jsonArray.map { it.jsonPrimitive.content }

    /**
     * Signs in one of [names]: the one with the smallest id, who coordinates the MLS groups of the circles
     * it makes. Returns the others by name, each a [SecondMember].
     */
    private fun signedInAmong(vararg names: String): List<Pair<String, SecondMember>> {
        // Calls /auth/me once per name with that name's token and orders the names by id string.
        // For "ann" and "ben", if ben's id sorts first, ben signs in and ann is returned as the
        // other member.
        val byId = names.sortedBy { call("GET", "/auth/me", StubServer.tokenFor(it)).jsonObject["id"]!!.jsonPrimitive.content }
        // Sets me, which circleWith passes as the group's coordinator.
        me = signedInAs(byId.first()).jsonObject["id"]!!.jsonPrimitive.content
        return byId.drop(1).map { it to SecondMember(it, ::call) }
    }

    /** A circle of mine that [member] joined; with [group], the app has set up its MLS group as the chat does on opening. */
    private fun circleWith(member: SecondMember, name: String, group: Boolean = true): String {
        val circle = call("POST", "/circles", myToken, """{"name":"$name"}""").jsonObject
        val id = circle["id"]!!.jsonPrimitive.content
        member.joinCircle(circle["joinCode"]!!.jsonPrimitive.content)
        // Without the group the member is in the circle but no MLS conversation exists, which the
        // retry test uses to push messages the app cannot decrypt.
        if (group) {
            Config.init(settings)
            createHttpClient(settings).use { http ->
                runBlocking { MlsGroupManager(MlsService(http)).ensureGroupMembers("circle", id, listOf(me, member.id), me) }
            }
            // The member must join the group the app just set up before it can send messages the
            // app decrypts.
            assertTrue(member.joinGroup(id))
        }
        return id
    }

    /** Opens the app with [intent], does [whileOpen], and leaves it again (the app goes to the background). */
    private fun visitApp(intent: Intent, whileOpen: () -> Unit) {
        // setup() takes the activity through create, start and resume, so the app is in the
        // foreground while whileOpen runs.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        try {
            whileOpen()
        } finally {
            // This runs even when an assertion in whileOpen fails, so the app is back in the
            // background for the next step.
            activity.pause().stop().destroy()
        }
    }

    @Test
    fun newTokenIsRegisteredOnceWhileSignedInAndClearedOnSignOut() {
        me = signedInAs("ann").jsonObject["id"]!!.jsonPrimitive.content
        // The app is started and its Circles screen awaited before any token arrives.
        launch()
        waitForText("Circles")

        service().onNewToken("token-1")
        // onNewToken stores the token at once, but the upload to the backend happens later, hence
        // the wait on the synced marker.
        assertEquals("token-1", settings.getStringOrNull("push_fcm_token"))
        waitFor { settings.getStringOrNull("push_last_synced_fcm_token") == "token-1" }
        val stored = StubServer.store.fcmTokens(me).single()
        // The backend keeps the token together with the device id the app holds in settings.
        assertEquals("token-1" to settings.getStringOrNull("push_device_id"), stored.token to stored.deviceId)

        // The same token again is not posted again (a new registration would carry a new time)
        service().onNewToken("token-1")
        // The fixed pause gives any duplicate upload time to happen; the assertion then checks the
        // backend still holds only the first record, unchanged.
        Thread.sleep(500)
        assertEquals(listOf(stored), StubServer.store.fcmTokens(me))

        // Signing out forgets it (the app's only sign-out button is the debug backend switch's)
        createHttpClient(settings).use { runBlocking { AuthService(it, settings).logout() } }
        // Logout clears both the token and the synced marker, so a token delivered after signing
        // in again is not taken as already uploaded.
        assertNull(settings.getStringOrNull("push_fcm_token"))
        assertNull(settings.getStringOrNull("push_last_synced_fcm_token"))
    }

    @Test
    fun newMessageInTheBackgroundShowsAsNotificationWithReply() {
        // single() requires exactly one other member; name is how that member appears as sender in
        // the thread.
        val (name, friend) = signedInAmong("ann", "ben").single()
        val circle = circleWith(friend, "Book club")
        // No activity has been launched, so the app is in the background and the worker posts a
        // notification.
        assertEquals(WorkInfo.State.SUCCEEDED, push(friend.says(circle, "Dinner at eight?")).state)

        val notification = messageNotifications.single()
        assertEquals(listOf("$name: Dinner at eight?"), thread(notification))
        assertEquals(listOf("Reply"), notification.actions.map { it.title.toString() })
    }

    @Test
    fun replyFromTheNotificationIsSentEncryptedAndShownAsYou() {
        val (name, friend) = signedInAmong("ann", "ben").single()
        val circle = circleWith(friend, "Book club")
        push(friend.says(circle, "Dinner at eight?"))

        val reply = messageNotifications.single().actions.single { it.title == "Reply" }
        // The reply text is filed under the "reply_text" RemoteInput key, as the system fills it
        // when the user types into the notification.
        val answer = Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putString("reply_text", "On my way") }) }
        // Sending the action's PendingIntent with the results intent runs the app's reply
        // handling.
        reply.actionIntent.send(app, 0, answer)

        // The notification is rebuilt with the reply attributed to You, and waitFor drives the
        // main looper until it shows.
        waitFor { "You: On my way" in thread(messageNotifications.single()) }
        assertEquals(listOf("$name: Dinner at eight?", "You: On my way"), thread(messageNotifications.single()))
        // The last message in the circle's history is the reply; the friend decrypting its
        // ciphertext shows it went out encrypted.
        val sent = call("GET", "/messages/circle/$circle", myToken).jsonArray.last().jsonObject
        assertEquals(me, sent["senderId"]!!.jsonPrimitive.content)
        assertEquals("On my way", friend.read(sent["mlsCiphertext"]!!.jsonPrimitive.content))
    }

    @Test
    fun openingOrDismissingTheNotificationClearsItsHistory() {
        val (name, friend) = signedInAmong("ann", "ben").single()
        val circle = circleWith(friend, "Book club")
        push(friend.says(circle, "One"))

        // Tapping opens MainActivity, which clears the conversation's notification
        messageNotifications.single().contentIntent.send()
        // Robolectric records the started activity instead of running it, so its intent is
        // replayed through visitApp.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        // While the activity is open, the shade must hold no conversation notification.
        visitApp(opened) { assertEquals(emptyList<Notification>(), messageNotifications) }

        push(friend.says(circle, "Two"))
        // Only Two shows, because the history that held One was cleared on opening.
        assertEquals(listOf("$name: Two"), thread(messageNotifications.single()))

        // Swiping it away clears the history too
        messageNotifications.single().deleteIntent.send()
        // Idling the main looper lets the delete intent's handler run before the next push.
        shadowOf(Looper.getMainLooper()).idle()
        push(friend.says(circle, "Three"))
        assertEquals(listOf("$name: Three"), thread(messageNotifications.single()))

        // A deleted message leaves the notification, and swiping the rebuilt one away clears the history as well
        val four = friend.says(circle, "Four")
        push(four)
        // Removing the deleted message rebuilds the notification from the remaining history, so
        // Three stays.
        PushNotificationManager.removeDeletedMessage(app, four, "circle", circle)
        assertEquals(listOf("$name: Three"), thread(messageNotifications.single()))
        messageNotifications.single().deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        push(friend.says(circle, "Five"))
        // Five alone shows, so the rebuilt notification's delete intent cleared the history too.
        assertEquals(listOf("$name: Five"), thread(messageNotifications.single()))
    }

    @Test
    fun locationSharePromptOffersShareAndDontShare() {
        val (name, friend) = signedInAmong("ann", "ben").single()
        // A complete prompt carries all four keys; newUserId is the id the Share action shares
        // with.
        val prompt = arrayOf("type" to "location_share_prompt", "newUserId" to friend.id, "newUsername" to name, "circleName" to "Book club")
        val prompts = { shadeNotifications.filter { it.channelId == "location-share-prompts" } }

        // A prompt without newUserId and circleName posts nothing.
        deliver("type" to "location_share_prompt", "newUsername" to name)
        assertEquals(emptyList<Notification>(), prompts())
        deliver(*prompt)
        val notification = prompts().single()
        assertEquals("$name joined. Do you want to share your location with them?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Share", "Don't Share"), notification.actions.map { it.title.toString() })

        // The second action is Don't Share: it removes the prompt and shares with nobody.
        notification.actions[1].actionIntent.send()
        waitFor { prompts().isEmpty() }
        assertEquals(emptyList<String>(), sharedWith())

        deliver(*prompt)
        // The first action is Share; waiting until the backend lists exactly the friend's id shows
        // the share was made.
        prompts().single().actions[0].actionIntent.send()
        waitFor { prompts().isEmpty() && sharedWith() == listOf(friend.id) }
    }

    @Test
    fun newMessageWhileTheAppIsOpenShowsNothing() {
        val (_, friend) = signedInAmong("ann", "ben").single()
        val circle = circleWith(friend, "Book club")
        // The activity is launched and left open, so the app is in the foreground for the push.
        launch()
        waitForText("Circles")

        // The work still succeeds but posts nothing, not even a summary, since the whole shade is
        // checked.
        assertEquals(WorkInfo.State.SUCCEEDED, push(friend.says(circle, "Dinner at eight?")).state)
        assertEquals(emptyList<Notification>(), shadeNotifications)
    }

    @Test
    fun workerRetriesOnlyWhatMaySucceedLaterAndFallsBackToAGenericText() {
        val (name, friend) = signedInAmong("ann", "ben").single()
        // No MLS group is set up, so nothing the friend posts can be decrypted by the app.
        val circle = circleWith(friend, "Book club", group = false)
        // Posts a raw ciphertext straight to the backend with the friend's token, bypassing
        // encryption, and returns the new message id.
        val post = { call("POST", "/messages/circle/$circle", friend.token, """{"mlsCiphertext":"AAAA"}""").jsonObject["id"]!!.jsonPrimitive.content }

        // Nothing decrypts this: after syncing and retrying, the notification says so
        assertEquals(WorkInfo.State.SUCCEEDED, push(post()).state)
        // The worker still succeeds and shows the generic text under the sender's name.
        assertEquals(listOf("$name: New secure message"), thread(messageNotifications.single()))

        // A message the backend refuses (unknown here) will never load: done, not retried
        val refused = push("no-such-message")
        // SUCCEEDED after a single attempt means the worker gave up without asking for a retry.
        assertEquals(WorkInfo.State.SUCCEEDED to 1, refused.state to refused.runAttemptCount)

        // The backend out of reach: tried again later
        val later = post()
        // The message was posted before the switch; now every request the app makes fails to
        // connect.
        settings.putString("debug_base_url", "http://127.0.0.1:1")
        val unreachable = push(later)
        // ENQUEUED after one run is the retry state that push waits for.
        assertEquals(WorkInfo.State.ENQUEUED to 1, unreachable.state to unreachable.runAttemptCount)
        // No notification was added for the unreachable message; only the earlier one remains.
        assertEquals(1, messageNotifications.size)
    }

    @Test
    fun notificationHistoryIsKeptPerConversation() {
        // Three names give two other members, each paired with its name.
        val (one, two) = signedInAmong("ann", "ben", "cy")
        val books = circleWith(one.second, "Book club")
        val hikes = circleWith(two.second, "Hiking")
        // Pushes a message from the member into the circle and returns the line its thread should
        // show.
        val post = { (name, friend): Pair<String, SecondMember>, circle: String, text: String ->
            push(friend.says(circle, text))
            "$name: $text"
        }

        val chapterOne = post(one, books, "Chapter one?")
        val sunday = post(two, hikes, "Sunday at nine")
        val chapterTwo = post(one, books, "Chapter two!")
        // Both Book club messages share one notification, in order, while the Hiking message has
        // its own.
        assertEquals(listOf(chapterOne, chapterTwo), thread(notificationOf("Book club")))
        assertEquals(listOf(sunday), thread(notificationOf("Hiking")))

        // Dismissing one conversation forgets only its own history
        notificationOf("Book club").deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val chapterThree = post(one, books, "Chapter three")
        val water = post(two, hikes, "Bring water")
        assertEquals(listOf(chapterThree), thread(notificationOf("Book club")))
        // Hiking still holds Sunday, so only the dismissed conversation lost its history.
        assertEquals(listOf(sunday, water), thread(notificationOf("Hiking")))
    }
}
