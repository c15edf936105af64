/*
 * Retry callback that adds one to a shared counter, so anything reading retryTrigger sees a new
 * value.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableIntState

internal class RetryTriggerIncrement(val retryTrigger: MutableIntState) : Function0<Unit> {
    override operator fun invoke() {
        retryTrigger.intValue += 1
    }
}
