/*
 * Declares three screen-mode constants and exposes them as a Kotlin entries list built once from
 * values().
 */
package com.evneza.app.emulator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NdsScreenMode {
    DUAL,
    BOTTOM_FOCUS,
    TOP_FOCUS;

    private static final EnumEntries<NdsScreenMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<NdsScreenMode> getEntries() {
        return $ENTRIES;
    }
}
