/*
 * Keeps the selected controller profile in a Compose MutableState, alongside a fixed list of
 * twelve ButtonBinding entries that each pair one emulator bit with a default and a custom Android
 * key code, and stores both in private SharedPreferences. Call init first: it restores the saved
 * profile id and every custom key into that shared state. setProfile, setCustomBinding and
 * resetToDefaults write to preferences with apply() and update memory in the same call.
 * getBitForKeyCode chooses a key-to-bit table from the profile's ordinal: three fixed tables, or a
 * scan of the custom keys for the fourth profile. getKeyName turns a key code into a display
 * label.
 */
package com.evneza.app.emulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Process-wide singleton that holds the active controller profile and the per-button custom keys,
 * and turns Android key codes into emulator button bitmasks. Both are persisted in the
 * "evneza_gamepad_prefs" preferences.
 */
public final class GamepadMappingManager {
    /**
     * Single shared instance; the constructor is private, so every caller sees the same profile
     * state and bindings.
     */
    public static final GamepadMappingManager INSTANCE = new GamepadMappingManager();
    private static final String PREFS_NAME = "evneza_gamepad_prefs";
    private static final String KEY_PROFILE = "gamepad_profile";
    /**
     * Each custom key is stored under this prefix plus the button's bit, for example
     * "custom_key_256" for the A binding.
     */
    private static final String KEY_CUSTOM_PREFIX = "custom_key_";

    /**
     * Starts as DEFAULT_AUTO until init runs. With the structural equality policy, writing a value
     * equal to the current one is not counted as a change.
     */
    private static final MutableState<GamepadProfile> currentProfile = SnapshotStateKt.mutableStateOf(GamepadProfile.DEFAULT_AUTO, SnapshotStateKt.structuralEqualityPolicy());

    /**
     * Each bit is a distinct single power of two from 1 to 2048, so ORing several bits together
     * gives an unambiguous mask. The list has a fixed size, but its ButtonBinding objects are
     * mutable through setCustomKey and are shared with every caller of getSupportedButtons.
     */
    private static final List<ButtonBinding> supportedButtons = Arrays.asList(new ButtonBinding[]{new ButtonBinding(256, "Action [A]", KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_A), new ButtonBinding(1, "Action [B]", KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_B), new ButtonBinding(512, "Action [X]", KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_X), new ButtonBinding(2, "Action [Y]", KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Y), new ButtonBinding(1024, "Bumper [L]", KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L1), new ButtonBinding(2048, "Bumper [R]", KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R1), new ButtonBinding(8, "Button [START]", KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_START), new ButtonBinding(4, "Button [SELECT]", KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_SELECT), new ButtonBinding(16, "D-Pad [UP]", KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP), new ButtonBinding(32, "D-Pad [DOWN]", KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN), new ButtonBinding(64, "D-Pad [LEFT]", KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT), new ButtonBinding(128, "D-Pad [RIGHT]", KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)});
    public static final int $stable = 8;

    private GamepadMappingManager() {
    }

    public final void init(Context context) {
        GamepadProfile next;
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // When no profile has been saved yet, DEFAULT_AUTO's id is used as the fallback.
        String activeProfileId = prefs.getString(KEY_PROFILE, GamepadProfile.DEFAULT_AUTO.getId());
        // Searches the enum linearly for the stored id. A stored id that matches no constant
        // leaves next null, and the profile is then set to DEFAULT_AUTO.
        Iterator<GamepadProfile> it = Arrays.asList(GamepadProfile.values()).iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            } else {
                next = it.next();
                if (Intrinsics.areEqual(next.getId(), activeProfileId)) {
                    break;
                }
            }
        }
        currentProfile.setValue(next == null ? GamepadProfile.DEFAULT_AUTO : next);
        Iterator<ButtonBinding> it2 = supportedButtons.iterator();
        while (it2.hasNext()) {
            ButtonBinding btn = it2.next();
            // Loads each binding's saved key, or its default when none is saved; bit 16, for
            // example, reads "custom_key_16" and falls back to KEYCODE_DPAD_UP.
            btn.setCustomKey(prefs.getInt(KEY_CUSTOM_PREFIX + btn.getBit(), btn.getDefaultKey()));
        }
    }

    public final void setProfile(Context context, GamepadProfile profile) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(profile, "profile");
        // apply() writes to disk asynchronously, and the in-memory state is set right afterwards,
        // so readers see the new profile at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PROFILE, profile.getId()).apply();
        currentProfile.setValue(profile);
    }

    public final MutableState<GamepadProfile> getCurrentProfile() {
        return currentProfile;
    }

    public final List<ButtonBinding> getSupportedButtons() {
        return supportedButtons;
    }

    public final void setCustomBinding(Context context, int bit, int keyCode) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The key is persisted for any bit. When the bit matches no listed binding, nothing
        // changes in memory, and init would never read that key back because it only reads keys
        // for listed bits.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_CUSTOM_PREFIX + bit, keyCode).apply();
        ButtonBinding btn = null;
        Iterator<ButtonBinding> it = supportedButtons.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ButtonBinding next = it.next();
            if (next.getBit() == bit) {
                btn = next;
                break;
            }
        }
        if (btn != null) {
            btn.setCustomKey(keyCode);
        }
        // Custom keys are only consulted in the CUSTOM branch of getBitForKeyCode, so changing any
        // binding switches the profile to CUSTOM.
        if (currentProfile.getValue() != GamepadProfile.CUSTOM) {
            setProfile(context, GamepadProfile.CUSTOM);
        }
    }

    public final void resetToDefaults(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // One editor removes every custom key and writes the profile id, all committed by a single
        // apply().
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        Iterator<ButtonBinding> it = supportedButtons.iterator();
        while (it.hasNext()) {
            ButtonBinding btn = it.next();
            btn.setCustomKey(btn.getDefaultKey());
            editor.remove(KEY_CUSTOM_PREFIX + btn.getBit());
        }
        editor.putString(KEY_PROFILE, GamepadProfile.DEFAULT_AUTO.getId()).apply();
        currentProfile.setValue(GamepadProfile.DEFAULT_AUTO);
    }

    /**
     * Returns the emulator bitmask for a key code under the current profile. Zero means the key is
     * unmapped.
     */
    public final int getBitForKeyCode(Context context, int keyCode) {
        int bitmask;
        Intrinsics.checkNotNullParameter(context, "context");
        GamepadProfile profile = currentProfile.getValue();
        // Ordinals follow GamepadProfile's declaration order: 0 DEFAULT_AUTO, 1 NINTENDO, 2 XBOX,
        // 3 CUSTOM. Reordering those constants changes which table applies to which profile.
        switch (profile.ordinal()) {
            // DPAD_CENTER sends the same bit as A (256). L2 shares L1's bit, R2 shares R1's, and
            // MODE shares SELECT's.
            case 0:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        bitmask = 16;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        bitmask = 32;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        bitmask = 64;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        bitmask = 128;
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        bitmask = 256;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_A:
                        bitmask = 256;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_B:
                        bitmask = 1;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_X:
                        bitmask = 512;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        bitmask = 2;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L1:
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        bitmask = 1024;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R1:
                    case KeyEvent.KEYCODE_BUTTON_R2:
                        bitmask = 2048;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_START:
                        bitmask = 8;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                    case KeyEvent.KEYCODE_BUTTON_MODE:
                        bitmask = 4;
                        break;
                    default:
                        bitmask = 0;
                        break;
                }
                break;
            // Compared with the first table, A and B swap bits (A gives 1, B gives 256) and X and
            // Y swap (X gives 2, Y gives 512). DPAD_CENTER still gives 256.
            case 1:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        bitmask = 16;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        bitmask = 32;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        bitmask = 64;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        bitmask = 128;
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        bitmask = 256;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_A:
                        bitmask = 1;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_B:
                        bitmask = 256;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_X:
                        bitmask = 2;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        bitmask = 512;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L1:
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        bitmask = 1024;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R1:
                    case KeyEvent.KEYCODE_BUTTON_R2:
                        bitmask = 2048;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_START:
                        bitmask = 8;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                    case KeyEvent.KEYCODE_BUTTON_MODE:
                        bitmask = 4;
                        break;
                    default:
                        bitmask = 0;
                        break;
                }
                break;
            // Each key here maps to the same bit as in the DEFAULT_AUTO table.
            case 2:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        bitmask = 16;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        bitmask = 32;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        bitmask = 64;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        bitmask = 128;
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        bitmask = 256;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_A:
                        bitmask = 256;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_B:
                        bitmask = 1;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_X:
                        bitmask = 512;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        bitmask = 2;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L1:
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        bitmask = 1024;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R1:
                    case KeyEvent.KEYCODE_BUTTON_R2:
                        bitmask = 2048;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_START:
                        bitmask = 8;
                        break;
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                    case KeyEvent.KEYCODE_BUTTON_MODE:
                        bitmask = 4;
                        break;
                    default:
                        bitmask = 0;
                        break;
                }
                break;
            case 3:
                // ORs the bits of every binding whose custom key equals keyCode, so one key bound
                // to two buttons presses both. For example, a key bound to both 256 and 1 yields
                // 257.
                int mask = 0;
                for (ButtonBinding binding : supportedButtons) {
                    if (binding.getCustomKey() == keyCode) {
                        mask |= binding.getBit();
                    }
                }
                bitmask = mask;
                // Unbound triggers and the mode button fall back to their default bits
                if (bitmask == 0) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_L2:
                            bitmask = 1024;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R2:
                            bitmask = 2048;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_MODE:
                            bitmask = 4;
                            break;
                        default:
                            bitmask = 0;
                            break;
                    }
                }
                break;
            default:
                // Reached only when a profile constant has no branch above; the four current
                // constants all have one.
                throw new NoWhenBranchMatchedException();
        }
        return bitmask;
    }

    /**
     * Sixteen keys get fixed labels. Any other code uses the platform's keyCodeToString with the
     * "KEYCODE_" prefix removed, so KEYCODE_SPACE becomes "SPACE".
     */
    public final String getKeyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return "SELECT";
            case KeyEvent.KEYCODE_BUTTON_START:
                return "START";
            case KeyEvent.KEYCODE_BUTTON_MODE:
                return "MODE";
            case KeyEvent.KEYCODE_BUTTON_X:
                return "BUTTON X";
            case KeyEvent.KEYCODE_BUTTON_Y:
                return "BUTTON Y";
            case KeyEvent.KEYCODE_BUTTON_A:
                return "BUTTON A";
            case KeyEvent.KEYCODE_BUTTON_B:
                return "BUTTON B";
            case KeyEvent.KEYCODE_DPAD_UP:
                return "D-PAD UP";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "D-PAD DOWN";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "D-PAD LEFT";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "D-PAD RIGHT";
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return "D-PAD CENTER";
            case KeyEvent.KEYCODE_BUTTON_L1:
                return "BUMPER L1";
            case KeyEvent.KEYCODE_BUTTON_R1:
                return "BUMPER R1";
            case KeyEvent.KEYCODE_BUTTON_L2:
                return "TRIGGER L2";
            case KeyEvent.KEYCODE_BUTTON_R2:
                return "TRIGGER R2";
            default:
                String keyCodeStr = KeyEvent.keyCodeToString(keyCode);
                Intrinsics.checkNotNullExpressionValue(keyCodeStr, "keyCodeToString(...)");
                return StringsKt.removePrefix(keyCodeStr, "KEYCODE_");
        }
    }
}
