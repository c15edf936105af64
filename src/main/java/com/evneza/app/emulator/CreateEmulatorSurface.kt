/*
 * Provides surface creation as an activity extension by delegating to createEmulatorSurfaceView.
 */
package com.evneza.app.emulator

import android.content.Context
import android.view.SurfaceView

internal fun Ps2EmulatorActivity.createEmulatorSurface(context: Context): SurfaceView =
    createEmulatorSurfaceView(context)
