/*
 * Tests SubscriptionManager and CloudSaveManager against TestServer, with a fresh user for each
 * test. Both managers answer through callbacks, so checkStatus() and call() hand them a setter and
 * poll until a value arrives. The tests check that status comes only from the server, that
 * subscribing from the app fails payment and grants nothing until TestServer.subscribe marks the
 * user, and that cloud saves need the pass before they can be uploaded, listed, downloaded byte
 * for byte and deleted once.
 */
package com.evneza.app.subscription

import com.evneza.app.TestServer
import com.evneza.app.awaitUntil
import com.evneza.app.config.EvnezaConfig
import com.evneza.app.emulator.CloudSaveItem
import com.evneza.app.emulator.CloudSaveManager
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudPassTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A random user id, so these tests share no subscription or saves on the server.
     */
    private val user = "user-" + UUID.randomUUID()

    @Before
    fun setUp() {
        TestServer.start()
    }

    private fun checkStatus(): Boolean {
        var result: Boolean? = null
        SubscriptionManager.checkStatus(context, user) { result = it }
        awaitUntil { result != null }
        return result!!
    }

    /**
     * The callback must deliver a non-null value, because null is read as "no answer yet".
     */
    private fun <T> call(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        start { result = it }
        awaitUntil { result != null }
        return result!!
    }

    @Test
    fun statusComesFromTheServerAndSubscribingGrantsNothing() {
        assertFalse(checkStatus())
        // onError is the callback awaited here and onSuccess is ignored, so the result is the
        // error message.
        val error = call<String> { done -> SubscriptionManager.subscribeMonthly(context, user, "a@example.com", onSuccess = {}, onError = done) }
        assertEquals("Payment could not be verified", error)
        assertFalse(checkStatus())

        TestServer.subscribe(user)
        assertTrue(checkStatus())
        assertEquals("Evneza Cloud Pass", SubscriptionManager.planName.value)
        // A 29 or 30 day window allows for a partly elapsed day.
        assertTrue(SubscriptionManager.daysRemaining.intValue in 29..30)
        assertTrue(SubscriptionManager.expiryDateFormatted.value.isNotBlank())

        // A failed call keeps the status last known.
        EvnezaConfig.serverUrl = TestServer.deadUrl()
        // With the server unreachable, the status last known (subscribed) is kept.
        assertTrue(checkStatus())
    }

    @Test
    fun savesNeedTheCloudPassThenListDownloadAndDelete() {
        // 300 bytes counting 0, 1, 2 and so on; toByte wraps past 127, so the content is not all
        // zeros.
        val save = File(context.filesDir, "pixel_quest.state").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        fun upload() = call<Result<String>> { CloudSaveManager.uploadSave(user, "a@example.com", "pixel_quest", "nes", slot = 1, saveFile = save, onComplete = it) }

        assertEquals("Evneza Cloud Pass subscription required", upload().exceptionOrNull()?.message)
        TestServer.subscribe(user)
        assertTrue(upload().isSuccess)
        // A second upload to the same slot succeeds, and the listing below still has a single
        // item.
        assertTrue(upload().isSuccess)

        val item = call<List<CloudSaveItem>?> { CloudSaveManager.fetchCloudSaves(user, it) }!!.single()
        // The server files the save under game id g-nes-1.
        assertEquals("g-nes-1", item.gameId)
        assertEquals(1, item.slot)
        assertEquals(300L, item.sizeBytes)
        assertTrue(item.rawTimestamp > 0)

        val copy = File(context.filesDir, "copy.state")
        assertTrue(call<Boolean> { CloudSaveManager.downloadSave(item.downloadUrl, copy, it) })
        assertArrayEquals(save.readBytes(), copy.readBytes())

        assertTrue(call<Boolean> { CloudSaveManager.deleteCloudSave(item.id, it) })
        // Deleting the same save again reports false.
        assertFalse(call<Boolean> { CloudSaveManager.deleteCloudSave(item.id, it) })
        assertEquals(0, call<List<CloudSaveItem>?> { CloudSaveManager.fetchCloudSaves(user, it) }!!.size)
    }
}
