package com.evneza.app.emulator

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Open a TCP socket to a host, send JOIN,
 * wait for ACCEPT, spin up the client read loop. On exception the error is
 * logged and reported on the main thread.
 */
suspend fun joinRoom(hostAddress: String, port: Int, manager: NetplayManager) {
    try {
        val socket = Socket()
        socket.tcpNoDelay = true
        socket.trafficClass = 0x10 // IPTOS_LOWDELAY
        socket.sendBufferSize    = 65_536
        socket.receiveBufferSize = 65_536
        // Connection attempts time out after 8000 ms; the timeout is caught below and reported as
        // a join failure.
        socket.connect(InetSocketAddress(hostAddress, port), NetplayManager.CONNECT_TIMEOUT_MS)
        manager.clientSocket = socket
        manager.dataIn  = DataInputStream(socket.getInputStream())
        manager.dataOut = DataOutputStream(socket.getOutputStream())

        // Join request: command byte 1 followed by the local device name.
        synchronized(manager.sendLock) {
            manager.dataOut?.writeByte(NetplayManager.CMD_JOIN)
            manager.dataOut?.writeUTF(manager.localDeviceName)
            manager.dataOut?.flush()
        }

        // Wait for the host's answer. Anything other than 2 (accept)
        // means we weren't taken, which is reported as a failed join.
        val response = manager.dataIn?.readByte()?.toInt() ?: -1
        if (response != NetplayManager.CMD_ACCEPT) {
            socket.close()
            throw IOException("not accepted by the host")
        }
        val hostName   = manager.dataIn?.readUTF() ?: "Host"
        // If the player number can't be read, 2 is used instead of failing the join.
        val playerNumber = try { manager.dataIn?.readInt() ?: 2 } catch (e: Exception) { 2 }
        // Connected state is published on the main thread before the client read loop starts.
        withContext(Dispatchers.Main) { manager.onJoinAccepted(hostName, playerNumber) }
        manager.startClientLoop()
    } catch (e: Exception) {
        Log.e("NetplayManager", "Join error: ${e.message}")
        withContext(Dispatchers.Main) { manager.onJoinFailed(hostAddress, port, e) }
    }
}
