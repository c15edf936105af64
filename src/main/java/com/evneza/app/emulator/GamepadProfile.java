/*
 * Declares the four controller profiles, each with a persisted id, a display title and a
 * description.
 */
package com.evneza.app.emulator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * GamepadMappingManager switches on ordinal(), so the order of these constants decides which key
 * table each profile uses.
 */
public enum GamepadProfile {
    DEFAULT_AUTO("default", "Standard Android", "Default standard controller bindings"),
    NINTENDO("nintendo", "Nintendo Layout", "A/B and X/Y inverted for authentic SNES/GBA feel"),
    XBOX("xbox", "Xbox Layout", "A at bottom, B at right, X at left, Y at top"),
    CUSTOM("custom", "Custom Remap", "Individual button keybind assignments");

    private static final EnumEntries<GamepadProfile> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String description;
    /**
     * Stored under "gamepad_profile" and matched back in init. Changing an id makes a previously
     * saved choice fall back to DEFAULT_AUTO.
     */
    private final String id;
    private final String title;

    GamepadProfile(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public static EnumEntries<GamepadProfile> getEntries() {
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
