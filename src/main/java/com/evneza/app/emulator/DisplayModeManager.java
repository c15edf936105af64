/*
 * Holds the chosen display scaling mode and video filter mode in two places: private
 * SharedPreferences keyed by each mode's id, and Compose MutableState holders that callers can
 * observe. init copies the stored ids into the state holders. Each setter writes the preference
 * with apply and then updates its state. The getters read preferences directly and never touch the
 * state. Missing or unknown ids fall back to AUTHENTIC and CRISP, and those are also the state
 * values until init runs.
 */
package com.evneza.app.emulator;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

import kotlin.jvm.internal.Intrinsics;

public final class DisplayModeManager {
    public static final int $stable = 0;
    public static final DisplayModeManager INSTANCE = new DisplayModeManager();

    private static final String PREFS_NAME = "evneza_display_prefs";
    private static final String KEY_SCALING_MODE = "scaling_mode";
    private static final String KEY_FILTER_MODE = "filter_mode";

    private DisplayModeManager() {
    }

    // Current modes held as observable state
    private static final MutableState<DisplayScalingMode> scalingModeState = SnapshotStateKt.mutableStateOf(DisplayScalingMode.AUTHENTIC, SnapshotStateKt.structuralEqualityPolicy());
    /**
     * The structural equality policy means that setting a value equal to the current one does not
     * count as a change, so observers are not notified.
     */
    private static final MutableState<VideoFilterMode> filterModeState = SnapshotStateKt.mutableStateOf(VideoFilterMode.CRISP, SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<DisplayScalingMode> getScalingModeState() {
        return scalingModeState;
    }

    public final MutableState<VideoFilterMode> getFilterModeState() {
        return filterModeState;
    }

    /**
     * Call this before relying on the state holders, since they otherwise stay at their defaults
     * whatever is stored.
     */
    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String scalingId = prefs.getString(KEY_SCALING_MODE, DisplayScalingMode.AUTHENTIC.getId());
        String filterId = prefs.getString(KEY_FILTER_MODE, VideoFilterMode.CRISP.getId());

        DisplayScalingMode firstMatchingScalingMode = null;
        // Looks up the constant whose id equals the stored string; a stored "stretch" resolves to
        // STRETCH_FULL.
        for (DisplayScalingMode mode : DisplayScalingMode.values()) {
            if (Intrinsics.areEqual(mode.getId(), scalingId)) {
                firstMatchingScalingMode = mode;
                break;
            }
        }
        // A null here means no constant has the stored id, so the state resets to AUTHENTIC.
        scalingModeState.setValue(firstMatchingScalingMode == null ? DisplayScalingMode.AUTHENTIC : firstMatchingScalingMode);

        VideoFilterMode firstMatchingFilterMode = null;
        for (VideoFilterMode mode : VideoFilterMode.values()) {
            if (Intrinsics.areEqual(mode.getId(), filterId)) {
                firstMatchingFilterMode = mode;
                break;
            }
        }
        filterModeState.setValue(firstMatchingFilterMode == null ? VideoFilterMode.CRISP : firstMatchingFilterMode);
    }

    /**
     * Reads preferences on every call instead of the state holder, so it gives the stored value
     * even if init has not run.
     */
    public final DisplayScalingMode getScalingMode(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_SCALING_MODE, DisplayScalingMode.AUTHENTIC.getId());
        DisplayScalingMode firstMatchingMode = null;
        for (DisplayScalingMode mode : DisplayScalingMode.values()) {
            if (Intrinsics.areEqual(mode.getId(), id)) {
                firstMatchingMode = mode;
                break;
            }
        }
        return firstMatchingMode == null ? DisplayScalingMode.AUTHENTIC : firstMatchingMode;
    }

    public final void setScalingMode(Context context, DisplayScalingMode mode) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(mode, "mode");
        // apply commits asynchronously but updates the in-memory preferences at once, so an
        // immediate getScalingMode call already returns the new mode.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SCALING_MODE, mode.getId())
                .apply();
        // The state is set after the preference edit, so observers and later reads see the same
        // mode.
        scalingModeState.setValue(mode);
    }

    public final VideoFilterMode getFilterMode(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_FILTER_MODE, VideoFilterMode.CRISP.getId());
        VideoFilterMode firstMatchingMode = null;
        for (VideoFilterMode mode : VideoFilterMode.values()) {
            if (Intrinsics.areEqual(mode.getId(), id)) {
                firstMatchingMode = mode;
                break;
            }
        }
        // An id stored under the filter key that no VideoFilterMode carries yields CRISP.
        return firstMatchingMode == null ? VideoFilterMode.CRISP : firstMatchingMode;
    }

    public final void setFilterMode(Context context, VideoFilterMode mode) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(mode, "mode");
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FILTER_MODE, mode.getId())
                .apply();
        // The state holder is updated after the stored id, in the same order as setScalingMode.
        filterModeState.setValue(mode);
    }
}
