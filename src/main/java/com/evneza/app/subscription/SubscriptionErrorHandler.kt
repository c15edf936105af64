/*
 * Writes each error text it receives into the shared status message, replacing whatever was there.
 */
package com.evneza.app.subscription

import androidx.compose.runtime.MutableState

internal class SubscriptionErrorHandler(
    private val statusMessage: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(err: String) {
        statusMessage.value = err
    }
}
