/*
 * When invoked, sets the shared dialog flag to true; nothing here resets it to false.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableState

internal class ShowSubscriptionDialogAction(private val showSubscriptionDialog: MutableState<Boolean>) : () -> Unit {
                override fun invoke() { showSubscriptionDialog.value = true }
            }
