package com.evneza.app.emulator

/**
 * Send a cheats packet (command byte 9) with the JSON payload to the client
 * that owns this session. Transport errors are swallowed.
 */
suspend fun sendCheats(session: NetplayClientSession, cheatsJson: String) {
    try {
        // Holding sendLock keeps the command byte and payload together when others write
        // concurrently.
        synchronized(session.sendLock) {
            session.dataOut.writeByte(NetplayManager.CMD_CHEATS)
            session.dataOut.writeUTF(cheatsJson)
            session.dataOut.flush()
        }
    } catch (_: Exception) {}
}
