/*
 * Describes a netplay player: slot index, name, IP, and ping, which defaults to 0.
 */
package com.evneza.app.emulator

data class NetplayPeer(
    val playerIndex: Int,
    val name: String,
    val ip: String,
    val pingMs: Long = 0,
)
