package com.evneza.app.emulator

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket

/**
 * Run the client session for the assigned slot.
 */
suspend fun runHostedSession(
    manager: NetplayManager,
    socket: Socket,
    inStream: DataInputStream,
    outStream: DataOutputStream,
    assignedSlot: Int
) {
    manager.handleIncomingClientSession(socket, inStream, outStream, assignedSlot)
}
