/*
 * Forwards SurfaceHolder callbacks to a player object through reflected methods that the activity
 * holds. When the surface is created, onStart, resume and windowFocusChanged(true) are invoked in
 * that order. A size change repeats resume and the focus call. Each dispatch is posted to the
 * view's queue and catches any throwable. Destroying the surface only logs.
 */
package com.evneza.app.emulator

import android.view.SurfaceHolder
import android.view.View

class UnitySurfaceCallback(
    private val activity: ApkRunnerActivity,
    private val view: View,
    private val playerInstance: Any
) : SurfaceHolder.Callback {
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        activity.logDebug("SurfaceHolder.surfaceChanged: ${width}x${height}")
        view.post { dispatchSurfaceChanged(activity, playerInstance) }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        activity.logDebug("SurfaceHolder.surfaceCreated triggered!")
        view.post { dispatchSurfaceCreated(activity, playerInstance) }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        activity.logDebug("SurfaceHolder.surfaceDestroyed (internal Unity lifecycle preserved)")
    }

    companion object {
        private fun dispatchSurfaceCreated(activity: ApkRunnerActivity, playerInstance: Any) {
            try {
                // If a method reference is null, that step is skipped. If one invocation throws,
                // the later calls in the same dispatch are skipped.
                activity.onStartMethod?.invoke(playerInstance)
                activity.resumeMethod?.invoke(playerInstance)
                activity.windowFocusChangedMethod?.invoke(playerInstance, true)
                activity.logDebug("Dispatched Unity onStart, resume and windowFocusChanged upon surfaceCreated")
            } catch (t: Throwable) {
                activity.logDebug("Error on surfaceCreated lifecycle dispatch: ${t.message}")
            }
        }

        private fun dispatchSurfaceChanged(activity: ApkRunnerActivity, playerInstance: Any) {
            try {
                activity.resumeMethod?.invoke(playerInstance)
                activity.windowFocusChangedMethod?.invoke(playerInstance, true)
            } catch (t: Throwable) {}
        }
    }
}
