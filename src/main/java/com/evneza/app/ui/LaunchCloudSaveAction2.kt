/*
 * No-argument action that calls context.startActivity with the stored intent whenever it is
 * invoked.
 */
package com.evneza.app.ui

import android.content.Context
import android.content.Intent

internal class LaunchCloudSaveAction2(
    private val context: Context,
    private val intent: Intent,
) : Function0<Unit> {
    override fun invoke() = context.startActivity(intent)
}
