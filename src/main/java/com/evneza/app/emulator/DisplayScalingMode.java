/*
 * Defines three display scaling choices, each carrying an id, a title and a description.
 * DisplayModeManager stores the id in preferences and matches on it when loading. Renaming an id
 * makes previously saved choices fall back to AUTHENTIC.
 */
package com.evneza.app.emulator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DisplayScalingMode {
    AUTHENTIC("authentic", "Authentic 4:3", "Native console aspect ratio with pillarboxes"),
    STRETCH_FULL("stretch", "Full Screen", "Stretch across entire screen with zero borders"),
    PIXEL_PERFECT("pixel_perfect", "Pixel Perfect", "Exact integer scale multiplier centered");

    private static final EnumEntries<DisplayScalingMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Ids must stay unique across constants, because lookups take the first constant whose id
     * matches.
     */
    private final String id;
    private final String title;
    private final String description;

    DisplayScalingMode(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public static EnumEntries<DisplayScalingMode> getEntries() {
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
