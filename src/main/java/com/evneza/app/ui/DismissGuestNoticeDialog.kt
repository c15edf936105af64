/*
 * Callback that hides the guest notice dialog by setting its shared flag to false.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableState

internal class DismissGuestNoticeDialog(val showGuestNoticeDialog: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        showGuestNoticeDialog.value = false
    }
}
