package com.evneza.app.emulator

internal class SurfaceViewProvider(private val activity: NativeEmulatorActivity) : (android.content.Context) -> com.evneza.app.emulator.EmulatorSurfaceView {
    /**
     * Hands back the activity's existing surface view and ignores the context, so no new view is
     * created.
     */
    override fun invoke(context: android.content.Context) = activity.surfaceView
}
