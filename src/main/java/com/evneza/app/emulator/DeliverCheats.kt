/*
 * Passes received cheat JSON to the onCheatsReceived callback; nothing happens when no callback is
 * set.
 */
package com.evneza.app.emulator

internal fun NetplayManager.deliverCheats(json: String) {
    onCheatsReceived?.invoke(json)
}
