/*
 * Runs LAN play as host or client, with one TCP connection per client and UDP broadcasts for
 * finding rooms. On the host, startHosting accepts sockets and reserves a player slot from 2 to 8
 * for each. Each joined client's session is stored in sessions, and its input bits land in
 * remoteInputs. sendHostVideoFrame, sendHostAudioChunk and sendCheats then push data to every
 * stored session. On the client, joinRoom hands off to a package-level connect routine, and
 * startClientLoop later reads from clientSocket, dataIn and dataOut. Both sides share readCommands
 * and pingLoop, each write happens under its stream's lock, and disconnect resets all of this
 * state.
 */
package com.evneza.app.emulator

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * LAN multiplayer over TCP port 18987. The host runs the core, takes up to seven clients (players
 * 2 to 8), streams them its frames, audio and cheats and reads back their input bits. A client runs
 * no core: it sends its input and shows what the host sends. Rooms are found with a UDP broadcast
 * query on the same port number, which each host answers with its name and game.
 *
 * Commands are one byte, then their data: 1 join (name), 2 accept (host name, player number),
 * 3 input (bits), 4 frame (width, height, deflated ARGB length and bytes), 5 audio (length, PCM
 * bytes), 6 ping (time), 7 pong (the ping's time), 9 cheats (JSON).
 */
class NetplayManager(private val activity: Activity, private val surfaceReceiver: NetplaySurfaceReceiver) {

    /**
     * These Compose states are written inside withContext(Dispatchers.Main) by the coroutines
     * here, and on the caller's thread by the public methods such as disconnect.
     */
    val role = mutableStateOf(NetplayRole.NONE)
    val state = mutableStateOf(NetplayState.IDLE)
    val statusMessage = mutableStateOf("")
    val peerName = mutableStateOf("")
    val connectedPeers = mutableStateListOf<NetplayPeer>()
    val discoveredRooms = mutableStateListOf<DiscoveredRoom>()
    val pingMs = mutableLongStateOf(0L)
    val clientPlayerNumber = mutableIntStateOf(0)
    /**
     * Every loop checks this flag: accept, session reads, pings and room answers. disconnect
     * clears it before closing sockets, so loops woken by those closes treat the end as a leave of
     * our own, not as a dropped peer.
     */
    val isRunning = AtomicBoolean(false)

    /**
     * These hold the client's connection. startClientLoop does nothing unless all three are set,
     * sendClientInput drops input while dataOut is null, and disconnect nulls all three.
     */
    @Volatile var clientSocket: Socket? = null
    @Volatile var dataIn: DataInputStream? = null
    @Volatile var dataOut: DataOutputStream? = null
    /**
     * This lock serializes the client's writes on dataOut across sendClientInput, pingLoop and the
     * pong replies in readCommands. Without it, the bytes of two commands could interleave and
     * break the stream for the host.
     */
    val sendLock = Any()
    /**
     * The device name falls back to the model name when the setting is absent. It is sent in each
     * accept reply and in each room reply.
     */
    val localDeviceName: String =
        Settings.Global.getString(activity.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL

    private var cheatsReceivedCallback: ((String) -> Unit)? = null
    val onCheatsReceived: ((String) -> Unit)? get() = cheatsReceivedCallback
    /**
     * On the host, this is called once for each newly joined client, and its JSON goes to that
     * client alone. When it is null, no cheats are sent on join.
     */
    private var activeCheatsProvider: (() -> String)? = null

    /**
     * The SupervisorJob keeps one failed child, such as a session or a frame send, from cancelling
     * the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Host side: slots taken by a connection (joined or still joining), and the joined sessions.
    private val reservedSlots = ConcurrentHashMap.newKeySet<Int>()
    /**
     * This holds only clients that have received their accept, keyed by player number. All host
     * broadcasts go to these sessions.
     */
    private val sessions = ConcurrentHashMap<Int, NetplayClientSession>()
    // Index = player number - 1; index 0 (the host) stays 0.
    private val remoteInputs = AtomicIntegerArray(8)
    /**
     * The flag is set while one frame is being compressed and sent. A frame that arrives meanwhile
     * is dropped, not queued.
     */
    private val frameInFlight = AtomicBoolean(false)
    /**
     * These sockets are kept so disconnect and stopDiscovery can close them, which ends the
     * blocking accept and receive calls.
     */
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var roomSocket: DatagramSocket? = null
    @Volatile private var discoverySocket: DatagramSocket? = null
    private var discoveryJob: Job? = null

    /**
     * The host counts as connected once connectedPeers has at least one entry. The client counts
     * as connected only in the RUNNING state.
     */
    fun isConnected(): Boolean = when (role.value) {
        NetplayRole.HOST -> connectedPeers.isNotEmpty()
        NetplayRole.CLIENT -> state.value == NetplayState.RUNNING
        NetplayRole.NONE -> false
    }

    fun setActiveCheatsProvider(provider: () -> String) {
        activeCheatsProvider = provider
    }

    fun setOnCheatsReceived(callback: (String) -> Unit) {
        cheatsReceivedCallback = callback
    }

    /** Host: opens the room and waits for players; the room answers discovery with [gameTitle]. */
    fun startHosting(gameTitle: String, console: String) {
        // Any earlier session or room search is torn down before the host role is taken.
        disconnect()
        role.value = NetplayRole.HOST
        state.value = NetplayState.CONNECTING
        statusMessage.value = "Opening room..."
        isRunning.set(true)
        scope.launch {
            try {
                val server = ServerSocket()
                // Address reuse lets the port be bound again soon after a previous room on it was
                // closed.
                server.reuseAddress = true
                server.bind(InetSocketAddress(PORT))
                serverSocket = server
                // Discovery replies run as a child coroutine beside the accept loop. They stop
                // when isRunning clears or roomSocket is closed.
                launch { answerRoomQueries(gameTitle, console) }
                withContext(Dispatchers.Main) { announceHosting(this@NetplayManager, getLocalIpAddress()) }
                // accept blocks until a client connects. When disconnect closes the server socket,
                // accept throws, and the loop ends in the catch below.
                while (isRunning.get()) {
                    val socket = server.accept()
                    socket.tcpNoDelay = true
                    // add returns false for a slot already taken, so this picks the lowest free
                    // number. For example, with 2 and 3 taken, it picks 4. With all of 2 to 8
                    // taken, the result is -1.
                    val slot = (2..MAX_PLAYERS).firstOrNull { reservedSlots.add(it) } ?: -1
                    // A full room closes the connection, which the joining side reports as failed.
                    if (slot == -1) {
                        socket.close()
                        continue
                    }
                    val inStream = DataInputStream(BufferedInputStream(socket.getInputStream()))
                    val outStream = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
                    // Each connection gets its own child coroutine, so accept is called again
                    // straight away.
                    launch { runHostedSession(this@NetplayManager, socket, inStream, outStream, slot) }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { HostErrorReporter(this@NetplayManager, e).report() }
            }
        }
    }

    /** Host: one client's join handshake, then its input until it leaves. */
    suspend fun handleIncomingClientSession(socket: Socket, inStream: DataInputStream, outStream: DataOutputStream, slot: Int) {
        // This is set only once the client has been sent its accept. It decides whether the
        // finally block reports the peer as having left.
        var joined = false
        try {
            // The handshake has 8 s to arrive. A silent connection times out, and the finally
            // block frees its slot.
            socket.soTimeout = CONNECT_TIMEOUT_MS
            // A connection whose first byte is not a join ends here without a reply. Its slot is
            // freed and its socket closed by the finally block.
            if (inStream.readByte().toInt() != CMD_JOIN) return
            val session = NetplayClientSession(slot, socket, inStream, outStream, inStream.readUTF())
            // Once joined, reads have no timeout, so a dead link shows up as a read or write error
            // instead.
            socket.soTimeout = 0
            synchronized(session.sendLock) {
                outStream.writeByte(CMD_ACCEPT)
                outStream.writeUTF(localDeviceName)
                outStream.writeInt(slot)
                outStream.flush()
            }
            // The session is stored only after its accept is flushed, so frame and audio
            // broadcasts never reach a client before that reply.
            sessions[slot] = session
            joined = true
            withContext(Dispatchers.Main) { registerJoinedPeer(socket, slot - 1, session.deviceName, slot) }
            // The current cheats go only to this client, right after it joins.
            activeCheatsProvider?.invoke()?.let { com.evneza.app.emulator.sendCheats(session, it) }
            // The ping loop runs in the manager's scope and stops once the socket closes or a
            // write fails.
            scope.launch { pingLoop(socket, outStream, session.sendLock) }
            // Apart from ping and pong, only input is allowed from a client. Any other command
            // throws and ends the session.
            readCommands(inStream, outStream, session.sendLock, onRtt = { rtt ->
                withContext(Dispatchers.Main) { applyPeerRtt(rtt, slot, slot - 1) }
            }) { cmd ->
                if (cmd != CMD_INPUT) throw IOException("Unexpected command $cmd")
                // Player n's bits are stored at index n-1. For example, player 3's bits go to
                // index 2.
                remoteInputs.set(slot - 1, inStream.readInt())
            }
        } catch (e: Exception) {
            // Every ending comes through here, including a normal close from either side.
            Log.i(TAG, "Player $slot session ended: ${e.message}")
        } finally {
            // The order matters. Removing the session first stops broadcasts to it, zeroing its
            // input avoids stuck buttons, and freeing the slot lets a new client take it.
            sessions.remove(slot)
            remoteInputs.set(slot - 1, 0)
            reservedSlots.remove(slot)
            closeQuietly(socket)
            // Peer-left handling runs only for joined clients, and not during disconnect, which
            // clears the peers itself. NonCancellable lets it run even if this coroutine is being
            // cancelled.
            if (joined && isRunning.get()) {
                withContext(NonCancellable + Dispatchers.Main) { handlePeerLeft(slot, slot - 1) }
            }
        }
    }

    /** Client: connects to a host (see [joinRoom] at the top level of this package). */
    fun joinRoom(hostAddress: String, port: Int = PORT) {
        disconnect()
        role.value = NetplayRole.CLIENT
        state.value = NetplayState.CONNECTING
        statusMessage.value = "Connecting to $hostAddress:$port..."
        isRunning.set(true)
        // The fully qualified name is needed here because the bare name joinRoom would resolve to
        // this method.
        scope.launch { com.evneza.app.emulator.joinRoom(hostAddress, port, this@NetplayManager) }
    }

    /** Client: reads what the host sends until either side leaves. */
    fun startClientLoop() {
        // This method quietly does nothing unless a connection has already been set up in the
        // three client fields.
        val socket = clientSocket ?: return
        val inStream = dataIn ?: return
        val outStream = dataOut ?: return
        scope.launch { pingLoop(socket, outStream, sendLock) }
        scope.launch {
            try {
                readCommands(inStream, outStream, sendLock, onRtt = { rtt ->
                    withContext(Dispatchers.Main) { updatePing(this@NetplayManager, rtt) }
                }) { cmd ->
                    when (cmd) {
                        CMD_CHEATS -> {
                            val json = inStream.readUTF()
                            withContext(Dispatchers.Main) { notifyCheatsReceived(this@NetplayManager, json) }
                        }
                        // Each frame is inflated on this IO coroutine, and the receiver gets a new
                        // Bitmap.
                        CMD_FRAME -> surfaceReceiver.onRemoteFrameReceived(readFrame(inStream))
                        CMD_AUDIO -> {
                            // Audio comes with its length first, then exactly that many PCM bytes
                            // are read.
                            val audio = ByteArray(inStream.readInt())
                            inStream.readFully(audio)
                            surfaceReceiver.onRemoteAudioReceived(audio)
                        }
                        else -> throw IOException("Unexpected command $cmd")
                    }
                }
            } catch (e: Exception) {
                closeQuietly(socket)
                // A leave of our own (disconnect) has already reset everything.
                if (isRunning.get() && clientSocket === socket) {
                    withContext(NonCancellable + Dispatchers.Main) { markDisconnected(this@NetplayManager) }
                    surfaceReceiver.onNetplayDisconnected()
                }
            }
        }
    }

    /** Client: this device's buttons, sent to the host for its player slot. */
    fun sendClientInput(bits: Int) {
        // Without a connection, the input is dropped.
        val out = dataOut ?: return
        try {
            synchronized(sendLock) {
                out.writeByte(CMD_INPUT)
                out.writeInt(bits)
                out.flush()
            }
        } catch (_: IOException) {
            // The read loop sees the broken connection and reports it.
        }
    }

    /** Host: the input of players 1 to 8 (index 0 is the host and stays 0). */
    fun getRemotePlayerInputs(): IntArray = IntArray(MAX_PLAYERS) { remoteInputs.get(it) }

    /** Host: sends the cheats list (JSON) to every client. */
    fun sendCheats(json: String) {
        // Each client's cheats are sent in a separate coroutine, so one slow client does not hold
        // up the rest.
        sessions.values.forEach { session -> scope.launch { com.evneza.app.emulator.sendCheats(session, json) } }
    }

    /** Host: little-endian 16-bit stereo PCM of one frame, to every client. */
    fun sendHostAudioChunk(pcm: ByteArray) {
        // Audio is written on the caller's thread, one session after another, each under that
        // session's lock.
        sessions.values.forEach { session ->
            send(session) {
                writeByte(CMD_AUDIO)
                writeInt(pcm.size)
                write(pcm)
            }
        }
    }

    /** Host: the frame just drawn, to every client. A frame still being sent makes this one skip. */
    fun sendHostVideoFrame(bmp: Bitmap) {
        // compareAndSet both checks for a frame in progress and claims the flag in one step. No
        // frame is prepared when no client has joined.
        if (sessions.isEmpty() || !frameInFlight.compareAndSet(false, true)) return
        val w = bmp.width
        val h = bmp.height
        // The pixels are copied before the coroutine starts, so later changes to the bitmap do not
        // affect what is sent.
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        scope.launch {
            try {
                // Each ARGB int becomes 4 bytes in ByteBuffer's default big-endian order, which
                // readFrame reads back the same way. For example, a 320×240 frame makes 307,200
                // bytes before compression.
                val raw = ByteBuffer.allocate(pixels.size * 4).apply { asIntBuffer().put(pixels) }.array()
                val packed = deflate(raw)
                // The same compressed bytes go to each client.
                sessions.values.forEach { session ->
                    send(session) {
                        writeByte(CMD_FRAME)
                        writeInt(w)
                        writeInt(h)
                        writeInt(packed.size)
                        write(packed)
                    }
                }
            } finally {
                // The flag is cleared even when compressing or sending throws, so later frames are
                // not blocked forever.
                frameInFlight.set(false)
            }
        }
    }

    /** Looks for rooms on the local network until [stopDiscovery]; rooms unseen for 6 s go. */
    fun startDiscovery() {
        // A search already running is left as it is.
        if (discoveryJob?.isActive == true) return
        // The state and message are changed only when there is no role, so the status of a running
        // host or client is not overwritten.
        if (role.value == NetplayRole.NONE) {
            state.value = NetplayState.DISCOVERING
            statusMessage.value = "Searching for rooms on the local network..."
        }
        discoveryJob = scope.launch {
            try {
                DatagramSocket().use { socket ->
                    discoverySocket = socket
                    socket.broadcast = true
                    // The 500 ms timeout wakes receive often enough to check cancellation and the
                    // 2 s window.
                    socket.soTimeout = 500
                    val query = DISCOVER_QUERY.toByteArray()
                    val buffer = ByteArray(1024)
                    while (isActive) {
                        // The query goes to the broadcast address of each IPv4 interface address;
                        // addresses without a broadcast address are skipped. A failed send on one
                        // address does not stop the others.
                        lanAddresses().mapNotNull { it.broadcast }.forEach { address ->
                            try {
                                socket.send(DatagramPacket(query, query.size, address, PORT))
                            } catch (_: IOException) {
                            }
                        }
                        // Each round listens for replies for 2 s, then broadcasts again.
                        val until = System.currentTimeMillis() + 2_000
                        while (isActive && System.currentTimeMillis() < until) {
                            val packet = DatagramPacket(buffer, buffer.size)
                            try {
                                socket.receive(packet)
                            } catch (_: SocketTimeoutException) {
                                continue
                            }
                            val parts = String(packet.data, 0, packet.length).split('\n')
                            val hostAddr = packet.address?.hostAddress
                            // A valid reply has exactly five lines: the tag, the host name, the
                            // port, the game and the console, in the order answerRoomQueries joins
                            // them. A port that cannot be parsed falls back to PORT.
                            if (parts.size == 5 && parts[0] == ROOM_REPLY && hostAddr != null) {
                                withContext(Dispatchers.Main) {
                                    upsertDiscoveredRoom(this@NetplayManager, parts[1], hostAddr, parts[2].toIntOrNull() ?: PORT, parts[3], parts[4])
                                }
                            }
                        }
                        // Rooms that have gone stale are pruned after every round.
                        withContext(Dispatchers.Main) { pruneStaleRooms(this@NetplayManager, System.currentTimeMillis()) }
                    }
                }
            } catch (e: Exception) {
                // Closing the socket in stopDiscovery ends the search through this catch.
                Log.w(TAG, "Room search stopped: ${e.message}")
            }
        }
    }

    fun stopDiscovery() {
        // The socket is closed after the job is cancelled, because a receive blocked in the socket
        // does not respond to cancellation alone.
        discoveryJob?.cancel()
        discoveryJob = null
        closeQuietly(discoverySocket)
        discoverySocket = null
        // Only the search's own state is reset, so an active host or client status is kept.
        if (state.value == NetplayState.DISCOVERING) {
            state.value = NetplayState.IDLE
            statusMessage.value = ""
        }
    }

    /** Leaves the room (client) or closes it (host); the other side sees the connection end. */
    fun disconnect() {
        // Clearing the flag first makes the session and client loops, woken by the closes below,
        // skip their peer-left and disconnected reporting.
        isRunning.set(false)
        stopDiscovery()
        closeQuietly(serverSocket)
        closeQuietly(roomSocket)
        closeQuietly(clientSocket)
        // Each session's finally block then runs, frees its slot and zeroes its input. Because
        // isRunning is false, it skips handlePeerLeft.
        sessions.values.forEach { closeQuietly(it.socket) }
        serverSocket = null
        roomSocket = null
        clientSocket = null
        dataIn = null
        dataOut = null
        sessions.clear()
        reservedSlots.clear()
        for (i in 0 until MAX_PLAYERS) remoteInputs.set(i, 0)
        connectedPeers.clear()
        role.value = NetplayRole.NONE
        state.value = NetplayState.IDLE
        statusMessage.value = ""
        peerName.value = ""
        pingMs.longValue = 0
        clientPlayerNumber.intValue = 0
        // The receiver is notified here just as it is when the host drops the connection.
        surfaceReceiver.onNetplayDisconnected()
    }

    /** This device's IPv4 address on the preferred local network, or 127.0.0.1 without one. */
    fun getLocalIpAddress(): String = lanAddresses().firstOrNull()?.address?.hostAddress ?: "127.0.0.1"

    /** The first three parts of [getLocalIpAddress] with the dot, e.g. "192.168.1.". */
    fun getLocalSubnetPrefix(): String = getLocalIpAddress().substringBeforeLast('.') + "."

    private fun lanAddresses(): List<InterfaceAddress> = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .sortedWith(InterfacePriorityComparator())
            .flatMap { it.interfaceAddresses }
            .filter { it.address is Inet4Address }
    } catch (e: Exception) {
        emptyList()
    }

    private fun answerRoomQueries(gameTitle: String, console: String) {
        try {
            // The socket is created unbound so address reuse can be set before the bind.
            DatagramSocket(null).use { socket ->
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(PORT))
                roomSocket = socket
                val buffer = ByteArray(256)
                while (isRunning.get()) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    // Only the exact query string gets an answer. The reply goes back to the
                    // sender's address and port.
                    if (String(packet.data, 0, packet.length) == DISCOVER_QUERY) {
                        val reply = listOf(ROOM_REPLY, localDeviceName, PORT, gameTitle, console)
                            .joinToString("\n").toByteArray()
                        socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                    }
                }
            }
        } catch (e: Exception) {
            // Closed by disconnect; if the port was taken the room can still be joined by address.
            Log.i(TAG, "Room announcer stopped: ${e.message}")
        }
    }

    /**
     * Pings are answered here under the stream's lock. A pong gives the round-trip time from the
     * echoed timestamp: sent at 1,000 and read back at 1,045 gives 45 ms. Any other command goes
     * to onCommand, which must read that command's data itself. The loop ends when a read throws
     * or when isRunning is found false between commands.
     */
    private suspend fun readCommands(
        inStream: DataInputStream,
        outStream: DataOutputStream,
        lock: Any,
        onRtt: suspend (Long) -> Unit,
        onCommand: suspend (Int) -> Unit,
    ) {
        while (isRunning.get()) {
            when (val cmd = inStream.readByte().toInt()) {
                CMD_PING -> {
                    val time = inStream.readLong()
                    synchronized(lock) {
                        outStream.writeByte(CMD_PONG)
                        outStream.writeLong(time)
                        outStream.flush()
                    }
                }
                CMD_PONG -> onRtt(System.currentTimeMillis() - inStream.readLong())
                else -> onCommand(cmd)
            }
        }
    }

    /**
     * One ping is sent each second until the socket closes, isRunning clears, or a write fails.
     */
    private suspend fun pingLoop(socket: Socket, outStream: DataOutputStream, lock: Any) {
        try {
            while (isRunning.get() && !socket.isClosed) {
                synchronized(lock) {
                    outStream.writeByte(CMD_PING)
                    outStream.writeLong(System.currentTimeMillis())
                    outStream.flush()
                }
                delay(1_000)
            }
        } catch (_: IOException) {
        }
    }

    /**
     * The write and flush happen under the session's lock, so they do not interleave with pings or
     * other broadcasts to the same client.
     */
    private fun send(session: NetplayClientSession, block: DataOutputStream.() -> Unit) {
        try {
            synchronized(session.sendLock) {
                session.dataOut.block()
                session.dataOut.flush()
            }
        } catch (_: IOException) {
            // The session's read loop sees the broken connection and ends it.
        }
    }

    /**
     * The output buffer holds width × height × 4 bytes: a 256×224 frame inflates into 229,376
     * bytes, then becomes 57,344 ints.
     */
    private fun readFrame(inStream: DataInputStream): Bitmap {
        val w = inStream.readInt()
        val h = inStream.readInt()
        val packed = ByteArray(inStream.readInt())
        inStream.readFully(packed)
        val raw = ByteArray(w * h * 4)
        val inflater = Inflater()
        inflater.setInput(packed)
        inflater.inflate(raw)
        inflater.end()
        val pixels = IntArray(w * h)
        ByteBuffer.wrap(raw).asIntBuffer().get(pixels)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
    }

    /**
     * The output starts at a quarter of the input size and grows as needed. deflate is called in
     * 16 KiB chunks until the stream finishes, and end releases the deflater's native memory.
     */
    private fun deflate(raw: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_SPEED)
        deflater.setInput(raw)
        deflater.finish()
        val out = ByteArrayOutputStream(raw.size / 4)
        val chunk = ByteArray(16_384)
        while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk))
        deflater.end()
        return out.toByteArray()
    }

    /**
     * Null is ignored, and so is an IOException thrown on close.
     */
    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (_: IOException) {
        }
    }

    /**
     * The same port number is used for the TCP listener and the UDP room queries. The internal
     * constants are also used by code elsewhere in this package.
     */
    companion object {
        private const val TAG = "NetplayManager"
        const val PORT = 18987
        const val MAX_PLAYERS = 8
        internal const val CONNECT_TIMEOUT_MS = 8_000
        internal const val CMD_JOIN = 1
        internal const val CMD_ACCEPT = 2
        private const val CMD_INPUT = 3
        private const val CMD_FRAME = 4
        private const val CMD_AUDIO = 5
        private const val CMD_PING = 6
        private const val CMD_PONG = 7
        internal const val CMD_CHEATS = 9
        private const val DISCOVER_QUERY = "EVNEZA_ROOMS?"
        private const val ROOM_REPLY = "EVNEZA_ROOM"
    }
}
