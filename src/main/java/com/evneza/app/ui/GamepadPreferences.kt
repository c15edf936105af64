/*
 * Stores the gamepad layout in a private shared-preferences file, with one float under its own key
 * for each field. loadConfig builds a config from the stored values and falls back to the data
 * class defaults for any missing key. saveConfig writes all eight fields in one edit. resetConfig
 * saves the defaults and then returns them.
 */
package com.evneza.app.ui

import android.content.Context
import kotlin.ranges.coerceIn

object GamepadPreferences {
    private const val PREFS_NAME = "evneza_gamepad_layout_prefs"
    private const val KEY_DPAD_X = "dpad_offset_x"
    private const val KEY_DPAD_Y = "dpad_offset_y"
    private const val KEY_ACTION_X = "action_offset_x"
    private const val KEY_ACTION_Y = "action_offset_y"
    private const val KEY_START_SELECT_X = "start_select_offset_x"
    private const val KEY_START_SELECT_Y = "start_select_offset_y"
    private const val KEY_SCALE = "button_scale"
    private const val KEY_OPACITY = "button_opacity"

    fun loadConfig(context: Context): GamepadLayoutConfig {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Offsets are read unchecked, but scale is clamped to 0.7–1.5 and opacity to 0.3–1.0, so a
        // stored scale of 2.0 loads as 1.5.
        return GamepadLayoutConfig(
            dpadOffsetX = sp.getFloat(KEY_DPAD_X, 0f),
            dpadOffsetY = sp.getFloat(KEY_DPAD_Y, 0f),
            actionOffsetX = sp.getFloat(KEY_ACTION_X, 0f),
            actionOffsetY = sp.getFloat(KEY_ACTION_Y, 0f),
            startSelectOffsetX = sp.getFloat(KEY_START_SELECT_X, 0f),
            startSelectOffsetY = sp.getFloat(KEY_START_SELECT_Y, 0f),
            buttonScale = sp.getFloat(KEY_SCALE, 1.0f).coerceIn(0.7f, 1.5f),
            buttonOpacity = sp.getFloat(KEY_OPACITY, 0.95f).coerceIn(0.3f, 1.0f)
        )
    }

    fun saveConfig(context: Context, config: GamepadLayoutConfig) {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Values are not clamped here, so out-of-range numbers are stored as given and only
        // clamped on the next load.
        sp.edit()
            .putFloat(KEY_DPAD_X, config.dpadOffsetX)
            .putFloat(KEY_DPAD_Y, config.dpadOffsetY)
            .putFloat(KEY_ACTION_X, config.actionOffsetX)
            .putFloat(KEY_ACTION_Y, config.actionOffsetY)
            .putFloat(KEY_START_SELECT_X, config.startSelectOffsetX)
            .putFloat(KEY_START_SELECT_Y, config.startSelectOffsetY)
            .putFloat(KEY_SCALE, config.buttonScale)
            .putFloat(KEY_OPACITY, config.buttonOpacity)
            .apply()
    }

    fun resetConfig(context: Context): GamepadLayoutConfig {
        val defaultCfg = GamepadLayoutConfig()
        saveConfig(context, defaultCfg)
        return defaultCfg
    }
}
