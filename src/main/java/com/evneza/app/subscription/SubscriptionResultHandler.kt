/*
 * Handles the billing flow's outcome. It clears the processing flag first, then either records the
 * subscription through SubscriptionManager with success and error handlers, or shows the failure
 * message.
 */
package com.evneza.app.subscription

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseUser

internal class SubscriptionResultHandler
constructor(private val context: Context, private val user: FirebaseUser, private val isProcessing: MutableState<Boolean>, private val onSubscribed: () -> Unit, private val onDismiss: () -> Unit, private val statusMessage: MutableState<String?>) : Function2<Boolean, String?, Unit> {
    override fun invoke(success: Boolean, message: String?) {
        // This is cleared on both branches before subscribeMonthly runs, so the spinner disappears
        // and dismissal is allowed again while the subscription is still being recorded.
        isProcessing.value = false
        when {
            success -> SubscriptionManager.subscribeMonthly(context, user.uid, user.email, onSuccess = SubscriptionSuccessHandler(context, onSubscribed, onDismiss), onError = SubscriptionErrorHandler(statusMessage))
            else -> {
                statusMessage.value = message
                // A purchase canceled by the user is not shown as an error
                when {
                    message?.contains("canceled", ignoreCase = true) == true -> statusMessage.value = null
                }
            }
        }
    }
}
