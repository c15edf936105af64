package com.evneza.app.emulator;

import android.content.Context;
import android.content.SharedPreferences;

import k0.k1_2;

import r9.k_2;

/**
 * Keeps the scaling and filter choices in a private preferences file and mirrors them in
 * observable state. A missing or unknown stored id falls back to AUTHENTIC or CRISP.
 */
public final class DisplayModeManager {
    public static final int $stable = 0;
    public static final DisplayModeManager INSTANCE = new DisplayModeManager();

    private static final String PREFS_NAME = "evneza_display_prefs";
    private static final String KEY_SCALING_MODE = "scaling_mode";
    private static final String KEY_FILTER_MODE = "filter_mode";

    private DisplayModeManager() {
    }

    // Current modes held as observable state
    private static final k1_2 scalingModeState = zb.a.V0(DisplayScalingMode.AUTHENTIC);
    private static final k1_2 filterModeState = zb.a.V0(VideoFilterMode.CRISP);

    public final k1_2 getScalingModeState() {
        return scalingModeState;
    }

    public final k1_2 getFilterModeState() {
        return filterModeState;
    }

    /**
     * Until this runs, the observable state holds AUTHENTIC and CRISP whatever was saved. Stored
     * ids are matched against each constant's getId, and the first match wins.
     */
    public final void init(Context context) {
        k_2.Z(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String scalingId = prefs.getString(KEY_SCALING_MODE, DisplayScalingMode.AUTHENTIC.getId());
        String filterId = prefs.getString(KEY_FILTER_MODE, VideoFilterMode.CRISP.getId());

        DisplayScalingMode firstMatchingScalingMode = null;
        for (DisplayScalingMode mode : DisplayScalingMode.values()) {
            if (k_2.L(mode.getId(), scalingId)) {
                firstMatchingScalingMode = mode;
                break;
            }
        }
        // An id that no constant carries falls back to the default rather than failing.
        scalingModeState.setValue(firstMatchingScalingMode == null ? DisplayScalingMode.AUTHENTIC : firstMatchingScalingMode);

        VideoFilterMode firstMatchingFilterMode = null;
        for (VideoFilterMode mode : VideoFilterMode.values()) {
            if (k_2.L(mode.getId(), filterId)) {
                firstMatchingFilterMode = mode;
                break;
            }
        }
        filterModeState.setValue(firstMatchingFilterMode == null ? VideoFilterMode.CRISP : firstMatchingFilterMode);
    }

    /**
     * Reads preferences directly and leaves the observable state untouched.
     */
    public final DisplayScalingMode getScalingMode(Context context) {
        k_2.Z(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_SCALING_MODE, DisplayScalingMode.AUTHENTIC.getId());
        DisplayScalingMode firstMatchingMode = null;
        for (DisplayScalingMode mode : DisplayScalingMode.values()) {
            if (k_2.L(mode.getId(), id)) {
                firstMatchingMode = mode;
                break;
            }
        }
        return firstMatchingMode == null ? DisplayScalingMode.AUTHENTIC : firstMatchingMode;
    }

    public final void setScalingMode(Context context, DisplayScalingMode mode) {
        k_2.Z(context, "context");
        k_2.Z(mode, "mode");
        // apply updates the in-memory preferences at once and writes to disk in the background. So
        // getScalingMode sees the new value immediately.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SCALING_MODE, mode.getId())
                .apply();
        // Setting the state after the preference keeps observers in agreement with what
        // getScalingMode returns.
        scalingModeState.setValue(mode);
    }

    public final VideoFilterMode getFilterMode(Context context) {
        k_2.Z(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_FILTER_MODE, VideoFilterMode.CRISP.getId());
        VideoFilterMode firstMatchingMode = null;
        for (VideoFilterMode mode : VideoFilterMode.values()) {
            if (k_2.L(mode.getId(), id)) {
                firstMatchingMode = mode;
                break;
            }
        }
        return firstMatchingMode == null ? VideoFilterMode.CRISP : firstMatchingMode;
    }

    public final void setFilterMode(Context context, VideoFilterMode mode) {
        k_2.Z(context, "context");
        k_2.Z(mode, "mode");
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FILTER_MODE, mode.getId())
                .apply();
        filterModeState.setValue(mode);
    }
}
