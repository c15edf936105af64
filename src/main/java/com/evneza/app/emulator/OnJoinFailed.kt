/*
 * Sets netplay to the error state after a failed join and picks the status text.
 */
package com.evneza.app.emulator

internal fun NetplayManager.onJoinFailed(hostAddress: String, port: Int, e: Exception) {
    state.value = NetplayState.ERROR
    val localIpAddress = getLocalIpAddress()
    val localSubnetPrefix = getLocalSubnetPrefix()
    val isSubnetMismatch = !hostAddress.startsWith(localSubnetPrefix) &&
            hostAddress != "127.0.0.1" && hostAddress != "10.0.2.2"
    // If the exception has no message, the text says timeout.
    statusMessage.value = if (isSubnetMismatch) {
        "Failed connecting to $hostAddress (Subnet mismatch with local $localIpAddress). Enter Host's real IP."
    } else {
        "Could not connect to $hostAddress:$port (${e.message ?: "timeout"}). Verify Host is active."
    }
}
