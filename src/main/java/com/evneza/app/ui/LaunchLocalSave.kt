/*
 * No-argument action that passes its context and save item to launchSave.
 */
package com.evneza.app.ui

import android.content.Context

internal class LaunchLocalSave(
    private val context: Context,
    private val saveItem: LocalSaveItem,
) : Function0<Unit> {
    override fun invoke() = launchSave(context, saveItem)
}
