package com.evneza.app.emulator

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import kotlin.jvm.internal.Ref

/**
 * Run the client session for the assigned slot.
 */
suspend fun runHostedSession(
    manager: NetplayManager,
    socket: Socket,
    inStream: DataInputStream,
    outStream: DataOutputStream,
    assignedSlot: Ref.IntRef
) {
    // The slot is read from the ref once here; later changes to it aren't passed on.
    manager.handleIncomingClientSession(socket, inStream, outStream, assignedSlot.element)
}
