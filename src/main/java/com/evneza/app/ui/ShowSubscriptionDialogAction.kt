package com.evneza.app.ui

/**
 * Only ever sets the flag to true; nothing here hides the dialog.
 */
internal class ShowSubscriptionDialogAction(private val showSubscriptionDialog: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
                override fun invoke() { showSubscriptionDialog.value = true }
            }
