/*
 * Netplay connection phases; HostErrorReporter sets ERROR while the session still runs.
 */
package com.evneza.app.emulator

enum class NetplayState {
    IDLE,
    DISCOVERING,
    CONNECTING,
    SYNCING,
    RUNNING,
    DISCONNECTED,
    ERROR,
}
