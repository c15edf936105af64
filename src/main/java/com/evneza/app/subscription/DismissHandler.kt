/*
 * Calls onDismiss only while isProcessing is false, so dismiss requests during a running purchase
 * are dropped.
 */
package com.evneza.app.subscription

import androidx.compose.runtime.MutableState

internal class DismissHandler
constructor(private val onDismiss: () -> Unit, private val isProcessing: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        when {
            isProcessing.value.not() -> onDismiss()
        }
    }
}
