/*
 * Declares three video filter choices, each carrying an id, a display title and a description.
 * Their order is fixed and exposed through an entries list built once from values(), so it follows
 * declaration order.
 */
package com.evneza.app.emulator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum VideoFilterMode {
    CRISP("crisp", "Crisp (Nearest)", "Sharp classic retro pixel edges"),
    SMOOTH("smooth", "Smooth (Bilinear)", "Anti-aliased smoothed display"),
    CRT_SCANLINES("crt_scanlines", "CRT Scanlines", "Authentic vintage arcade / TV scanlines");

    private static final EnumEntries<VideoFilterMode> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String description;
    private final String id;
    private final String title;

    VideoFilterMode(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public static EnumEntries<VideoFilterMode> getEntries() {
        return $ENTRIES;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }
}
