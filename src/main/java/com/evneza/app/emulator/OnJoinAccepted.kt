/*
 * Moves the client to the running state once the host accepts the join, storing the host's name
 * and the assigned slot.
 */
package com.evneza.app.emulator

internal fun NetplayManager.onJoinAccepted(hostDevName: String, assignedSlot: Int) {
    peerName.value = hostDevName
    clientPlayerNumber.intValue = assignedSlot
    state.value = NetplayState.RUNNING
    statusMessage.value = "Multiplayer Live! Playing as Player $assignedSlot with $hostDevName"
}
