package com.evneza.app.emulator;

/**
 * Two transports; $ENTRIES keeps the declaration order of values().
 */
public enum NetplayTransport {
    WIFI_SCREEN_CAST,
    BLUETOOTH_INPUT_SYNC;

    private static final z9.a $ENTRIES = zb.a.d0(values());

    public static z9.a getEntries() {
        return $ENTRIES;
    }
}
