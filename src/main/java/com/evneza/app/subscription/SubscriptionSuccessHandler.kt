package com.evneza.app.subscription

import android.content.Context
import android.widget.Toast

/**
 * Runs once the server has recorded the subscription: tells the user, then lets the caller
 * refresh and close the dialog.
 */
internal class SubscriptionSuccessHandler(
    private val context: Context,
    private val onSubscribed: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, "Evneza Cloud Pass activated!", Toast.LENGTH_SHORT).show()
        onSubscribed()
        onDismiss()
    }
}
