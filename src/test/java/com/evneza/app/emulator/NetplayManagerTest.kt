/*
 * Tests netplay between NetplayManager instances in one JVM: one manager hosts, others join it
 * over loopback, and the tests check player slots, device names, cheats sent on join and later,
 * player input, a video frame round trip, and what each side sees when the other leaves. Every
 * manager is made through manager(), so tearDown disconnects all of them after each test. The
 * failure tests join a port where nothing listens, or a bare ServerSocket that answers with a
 * single byte, and expect the ERROR state.
 */
package com.evneza.app.emulator

import android.app.Activity
import android.graphics.Bitmap
import com.evneza.app.awaitUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

// Host and clients talk over 127.0.0.1 only.
@RunWith(RobolectricTestRunner::class)
class NetplayManagerTest {

    /**
     * Keeps the last frame and counts disconnect callbacks; the fields are volatile so a write
     * from the thread that delivers a callback is seen by the test thread's awaitUntil polling.
     */
    private class Receiver : NetplaySurfaceReceiver {
        @Volatile var frame: Bitmap? = null
        @Volatile var disconnects = 0
        override fun onRemoteFrameReceived(bmp: Bitmap) { frame = bmp }
        override fun onNetplayDisconnected() { disconnects++ }
    }

    /**
     * A created and resumed Activity, because every NetplayManager is built with one.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val managers = mutableListOf<NetplayManager>()

    /**
     * Registers each manager so tearDown can disconnect it even when an assertion fails midway.
     */
    private fun manager(receiver: NetplaySurfaceReceiver = Receiver()) =
        NetplayManager(activity, receiver).also { managers += it }

    private fun join(client: NetplayManager, host: NetplayManager) {
        client.joinRoom("127.0.0.1")
        awaitUntil("join") { client.isConnected() && host.connectedPeers.any { it.playerIndex == 1 } }
    }

    @After
    fun tearDown() = managers.forEach { it.disconnect() }

    @Test
    fun hostAndClientsPlayTogetherAndSeeEachOtherLeave() {
        val host = manager()
        host.setActiveCheatsProvider { "[\"at join\"]" }
        host.startHosting("Game", "nes")
        awaitUntil("room open") { host.state.value == NetplayState.RUNNING }
        // A host with a room open but no peer does not count as connected.
        assertFalse(host.isConnected())

        val screen = Receiver()
        val client = manager(screen)
        val cheats = mutableListOf<String>()
        client.setOnCheatsReceived { cheats += it }
        join(client, host)
        assertTrue(host.isConnected())
        assertEquals(2, client.clientPlayerNumber.intValue)
        assertEquals(host.localDeviceName, client.peerName.value)
        assertEquals(client.localDeviceName, host.connectedPeers.single().name)
        awaitUntil("cheats pushed on join") { cheats == listOf("[\"at join\"]") }

        client.sendClientInput(0x90)
        // Inputs are indexed by player index: the client's value lands at index 1, and the host's
        // own slot at index 0 stays 0.
        awaitUntil("input of player 2") { host.getRemotePlayerInputs()[1] == 0x90 }
        assertEquals(0, host.getRemotePlayerInputs()[0])

        host.sendCheats("[\"lives\"]")
        awaitUntil("cheats") { cheats.size == 2 }
        assertEquals("[\"lives\"]", cheats[1])

        val pixels = IntArray(12) { (0xFF shl 24) or (it * 0x102030) }
        val frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, 4, 0, 0, 4, 3) }
        host.sendHostVideoFrame(frame)
        awaitUntil("frame") { screen.frame != null }
        val got = IntArray(12).also { screen.frame!!.getPixels(it, 0, 4, 0, 0, 4, 3) }
        assertArrayEquals(pixels, got)

        // The client leaves: the host frees slot 2 and waits again.
        client.disconnect()
        awaitUntil("host sees the leave") { host.connectedPeers.isEmpty() }
        assertFalse(host.isConnected())
        // Once the client leaves, the input of its freed slot reads 0 again.
        assertEquals(0, host.getRemotePlayerInputs()[1])
        assertTrue(host.statusMessage.value, host.statusMessage.value.contains("Waiting for players"))

        // A new client gets the freed slot; then the host leaves.
        val screen2 = Receiver()
        val client2 = manager(screen2)
        join(client2, host)
        // The second client gets the slot the first one freed.
        assertEquals(2, client2.clientPlayerNumber.intValue)
        host.disconnect()
        awaitUntil("client sees the host leave") { client2.state.value == NetplayState.DISCONNECTED }
        assertFalse(client2.isConnected())
        assertEquals("Host disconnected", client2.statusMessage.value)
        assertTrue(screen2.disconnects > 0)
    }

    @Test
    fun joiningWhereNobodyListensFails() {
        // Port 0 makes the system pick a free port, and use closes the socket at once, so nothing
        // listens there when the client connects.
        val port = ServerSocket(0).use { it.localPort }
        val client = manager()
        client.joinRoom("127.0.0.1", port)
        awaitUntil("failure") { client.state.value == NetplayState.ERROR }
        assertFalse(client.isConnected())
        val message = client.statusMessage.value
        // The message must name host and port, hold a reason in parentheses, and end with the hint
        // to check the host.
        assertTrue(message, message.startsWith("Could not connect to 127.0.0.1:$port (") && message.endsWith("Verify Host is active."))
    }

    @Test
    fun joinTheHostDoesNotAcceptFails() = ServerSocket(0).use { host ->
        val client = manager()
        client.joinRoom("127.0.0.1", host.localPort)
        // The ERROR state is awaited inside use, while the accepted connection is still open, so
        // the failure follows the one-byte reply and not a closed socket.
        host.accept().use { peer ->
            peer.getOutputStream().apply { write(3); flush() }
            awaitUntil("failure") { client.state.value == NetplayState.ERROR }
        }
        assertFalse(client.isConnected())
    }
}
