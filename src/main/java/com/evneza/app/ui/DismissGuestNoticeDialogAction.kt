/*
 * Callback that sets the guest notice dialog flag to false, with the same effect as
 * DismissGuestNoticeDialog.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableState

internal class DismissGuestNoticeDialogAction(val showGuestNoticeDialog: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        showGuestNoticeDialog.value = false
    }
}
