/*
 * Holds one netplay peer's player number, socket, data streams, changeable device name and a lock
 * object for sending.
 */
package com.evneza.app.emulator

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket

class NetplayClientSession(
    val playerNumber: Int,
    val socket: Socket,
    val dataIn: DataInputStream,
    val dataOut: DataOutputStream,
    var deviceName: String,
    val sendLock: Any = Any()
)
