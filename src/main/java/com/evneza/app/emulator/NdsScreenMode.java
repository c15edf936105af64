package com.evneza.app.emulator;

/**
 * Three screen layouts; $ENTRIES keeps the declaration order of values().
 */
public enum NdsScreenMode {
    DUAL,
    BOTTOM_FOCUS,
    TOP_FOCUS;

    private static final z9.a $ENTRIES = zb.a.d0(values());

    public static z9.a getEntries() {
        return $ENTRIES;
    }
}
