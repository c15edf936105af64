/*
 * Declares two transport constants and exposes them as a Kotlin entries list built once from
 * values().
 */
package com.evneza.app.emulator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NetplayTransport {
    WIFI_SCREEN_CAST,
    BLUETOOTH_INPUT_SYNC;

    private static final EnumEntries<NetplayTransport> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<NetplayTransport> getEntries() {
        return $ENTRIES;
    }
}
