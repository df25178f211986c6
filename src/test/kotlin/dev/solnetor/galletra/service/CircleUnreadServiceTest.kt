package dev.solnetor.galletra.service

import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.live.LiveUpdateKind
import dev.solnetor.galletra.live.MessageLiveUpdate
import dev.solnetor.galletra.model.ChatMessage
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class) // the HTTP client behind MlsGroupManager needs Android classes
class CircleUnreadServiceTest {
    private val updates = MutableSharedFlow<LiveUpdate>()
    private val service = CircleUnreadService().apply { setCurrentUser("me") }
    private val mls = MlsGroupManager(MlsService(HttpClient()))

    private suspend fun TestScope.message(circleId: String, from: String = "bob", action: String = "create", type: String = "circle") {
        val message = ChatMessage(id = "m", senderId = from, senderUsername = from, content = "hi", createdAt = "2024-01-01T00:00:00Z")
        updates.emit(MessageLiveUpdate(LiveUpdateKind.MESSAGE, action, type, circleId, message))
        runCurrent()
    }

    @Test
    fun countsOtherUsersNewCircleMessagesOutsideTheActiveCircle() = runTest {
        service.start(backgroundScope, updates, mls)
        service.start(backgroundScope, updates, mls)
        runCurrent()
        message("c1")
        message("c1")
        message("c1", from = "me")
        message("c1", action = "update")
        message("c1", action = "delete")
        message("bob", type = "direct")
        assertEquals(mapOf("c1" to 2), service.unreadCounts.value)

        service.setActiveCircle("c2")
        message("c2")
        assertEquals(mapOf("c1" to 2), service.unreadCounts.value)
        service.setActiveCircle("c1")
        message("c1")
        assertEquals(emptyMap<String, Int>(), service.unreadCounts.value)

        service.setActiveCircle(null)
        message("c1")
        assertEquals(mapOf("c1" to 1), service.unreadCounts.value)
    }

    @Test
    fun stopForgetsTheCountsAndStopsCountingUntilTheNextStart() = runTest {
        service.start(backgroundScope, updates, mls)
        runCurrent()
        message("c1")
        service.stop()
        assertEquals(emptyMap<String, Int>(), service.unreadCounts.value)
        message("c1")
        assertEquals(emptyMap<String, Int>(), service.unreadCounts.value)

        service.start(backgroundScope, updates, mls)
        runCurrent()
        message("c1")
        assertEquals(mapOf("c1" to 1), service.unreadCounts.value)
    }
}
