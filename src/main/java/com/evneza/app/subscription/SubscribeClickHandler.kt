/*
 * Starts a Google Play subscription purchase. It marks the shared state as processing with a
 * status text, then passes the activity and user identity to PlayBillingManager together with a
 * SubscriptionResultHandler that writes the outcome back into the same state.
 */
package com.evneza.app.subscription

import android.app.Activity
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseUser

internal class SubscribeClickHandler
constructor(private val activity: Activity?, private val context: Context, private val user: FirebaseUser, private val isProcessing: MutableState<Boolean>, private val statusMessage: MutableState<String?>, private val onSubscribed: () -> Unit, private val onDismiss: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        when {
            // Without an activity, the flow is not launched: only a short toast is shown, and the
            // processing flag and status stay unchanged.
            activity == null -> Toast.makeText(context, "Activity context error", Toast.LENGTH_SHORT).show()
            else -> {
                isProcessing.value = true
                statusMessage.value = "Connecting to Google Play..."
                PlayBillingManager.launchSubscriptionFlow(activity, user.uid, user.email, SubscriptionResultHandler(context, user, isProcessing, onSubscribed, onDismiss, statusMessage))
            }
        }
    }
}
