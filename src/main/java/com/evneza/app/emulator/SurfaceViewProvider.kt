/*
 * Ignores the given Context and always returns the activity's existing surface view.
 */
package com.evneza.app.emulator

import android.content.Context

internal class SurfaceViewProvider(private val activity: NativeEmulatorActivity) : (Context) -> EmulatorSurfaceView {
    override fun invoke(context: Context) = activity.surfaceView
}
