/*
 * Only sets the shared flag to true, and never resets it to false.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the report dialog.
 */
class ShowReportDialogAction(
    private val showReportDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showReportDialog.value = true
    }
}
