/*
 * Picks the PS2 graphics backend, OpenGL or Vulkan, from a saved preference and checks of the
 * device. The preference is stored lowercased and trimmed in private SharedPreferences, with
 * "auto" as the default. getEffectiveRenderer returns an explicit "vulkan" or "opengl" as is. Any
 * other value chooses OpenGL when a device identity string contains a listed marker or Vulkan
 * level 1 is not declared, and Vulkan otherwise. getRendererIniCode turns that result into "12"
 * for OpenGL and "14" otherwise.
 */
package com.evneza.app.emulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class Ps2HardwareConfig {
    public static final Ps2HardwareConfig INSTANCE = new Ps2HardwareConfig();
    private static final String TAG = "Ps2HardwareConfig";
    private static final String PREFS_NAME = "evneza_ps2_prefs";
    private static final String KEY_GRAPHICS_BACKEND = "ps2_graphics_backend";
    public static final String BACKEND_AUTO = "auto";
    public static final String BACKEND_OPENGL = "opengl";
    public static final String BACKEND_VULKAN = "vulkan";
    public static final int $stable = 0;

    private Ps2HardwareConfig() {
    }

    /**
     * Lowercases hardware, board, manufacturer, model and fingerprint, using an empty string for
     * null, plus the SoC model where available. Returns true as soon as any marker is a substring
     * of any of them. Matching is by plain substring, so "mt68" also matches "mt6853".
     */
    public final boolean isProblematicVulkanDevice() {
        String lowerHardware = Build.HARDWARE;
        if (lowerHardware != null) {
            lowerHardware = lowerHardware.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerHardware, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        } else {
            lowerHardware = "";
        }
        String lowerBoard = Build.BOARD;
        if (lowerBoard != null) {
            lowerBoard = lowerBoard.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerBoard, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        } else {
            lowerBoard = "";
        }
        String lowerManufacturer = Build.MANUFACTURER;
        if (lowerManufacturer != null) {
            lowerManufacturer = lowerManufacturer.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerManufacturer, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        } else {
            lowerManufacturer = "";
        }
        String lowerModel = Build.MODEL;
        if (lowerModel != null) {
            lowerModel = lowerModel.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerModel, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        } else {
            lowerModel = "";
        }
        String lowerSoc = "";
        // Build.SOC_MODEL exists only from API 31. On older releases lowerSoc stays empty and can
        // never contain a marker.
        if (Build.VERSION.SDK_INT >= 31) {
            String soc = Build.SOC_MODEL;
            Intrinsics.checkNotNullExpressionValue(soc, "SOC_MODEL");
            lowerSoc = soc.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerSoc, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        }
        List<String> markers = CollectionsKt.listOf(new String[]{"mali", "powervr", "pvr", "unisoc", "spreadtrum", "sc98", "sc77", "mt67", "mt68", "mt81", "mt87", "helio", "dimensity", "g80", "g85", "g88", "g90", "g95", "g96", "g99", "p22", "p35", "p60", "t606", "t612", "t616", "t618", "ums", "ge8320", "rogue", "exynos", "kirin"});
        String fingerPrint = Build.FINGERPRINT;
        String lowerFingerprint = (fingerPrint != null ? fingerPrint : "").toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerFingerprint, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        boolean matches = false;
        if (!markers.isEmpty()) {
            Iterator<String> it = markers.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String marker = it.next();
                if (StringsKt.contains(lowerHardware, marker, false) || StringsKt.contains(lowerBoard, marker, false) || StringsKt.contains(lowerSoc, marker, false) || StringsKt.contains(lowerFingerprint, marker, false) || StringsKt.contains(lowerManufacturer, marker, false) || StringsKt.contains(lowerModel, marker, false)) {
                    matches = true;
                    break;
                }
            }
        }
        // The log line includes only hardware, board and SoC; manufacturer, model and fingerprint
        // are left out even when one of them caused the match.
        Log.i(TAG, "isProblematicVulkanDevice check: hw='" + lowerHardware + "', board='" + lowerBoard + "', soc='" + lowerSoc + "' -> matches=" + matches);
        return matches;
    }

    public final boolean hasVulkanHardwareSupport(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // Asks whether the device declares the Vulkan hardware feature at level 1 or higher.
            // Any exception is treated as no support, so auto mode then picks OpenGL.
            return context.getPackageManager().hasSystemFeature("android.hardware.vulkan.level", 1);
        } catch (Throwable th) {
            return false;
        }
    }

    public final String getSavedBackendPreference(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String string = prefs.getString(KEY_GRAPHICS_BACKEND, BACKEND_AUTO);
        // Guards against a null string from preferences, so callers always get a non-null value.
        return string == null ? BACKEND_AUTO : string;
    }

    public final void setBackendPreference(Context context, String backend) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(backend, "backend");
        SharedPreferences.Editor editorEdit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        String lowerBackend = backend.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerBackend, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        // Stores the value lowercased and trimmed, so " Vulkan " is saved as "vulkan". Any string
        // is accepted, and one that is neither backend name behaves like "auto" when resolved.
        editorEdit.putString(KEY_GRAPHICS_BACKEND, StringsKt.trim(lowerBackend).toString()).apply();
        Log.i(TAG, "Saved PS2 graphics backend preference: " + backend);
    }

    public final String getEffectiveRenderer(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String preference = getSavedBackendPreference(context);
        String lowerPref = preference.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerPref, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        if (Intrinsics.areEqual(lowerPref, BACKEND_VULKAN)) {
            return BACKEND_VULKAN;
        }
        if (Intrinsics.areEqual(lowerPref, BACKEND_OPENGL)) {
            return BACKEND_OPENGL;
        }
        boolean isBlacklisted = isProblematicVulkanDevice();
        // In auto mode, a board string containing "exynos", for example, forces OpenGL even if
        // Vulkan is declared. The logged problematicVulkan flag is shouldUseOpenGL, so it is also
        // true when only Vulkan support is missing.
        boolean shouldUseOpenGL = isBlacklisted || !hasVulkanHardwareSupport(context);
        String effective = shouldUseOpenGL ? BACKEND_OPENGL : BACKEND_VULKAN;
        Log.i(TAG, "Auto-resolved PS2 renderer: " + effective + " (problematicVulkan=" + shouldUseOpenGL + ")");
        return effective;
    }

    public final void setUserPreferredBackend(Context context, String backend) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(backend, "backend");
        // Passes the argument straight to setBackendPreference, with the same normalisation.
        setBackendPreference(context, backend);
    }

    public final String getRendererIniCode(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String effective = getEffectiveRenderer(context);
        // Resolves the renderer again on every call, so in auto mode each call re-runs the device
        // checks.
        return Intrinsics.areEqual(effective, BACKEND_OPENGL) ? "12" : "14";
    }
}
