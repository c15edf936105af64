/*
 * Builds a Compose dialog whose main button depends on whether AuthManager has a current user.
 * Without one, the button only calls onDismiss. With one, it runs a SubscribeClickHandler, which
 * is given the processing flag and status message state that the rest of the dialog reads.
 * PlayBillingManager is initialized when the dialog enters composition, and its formatted price,
 * when non-null, adds a monthly price line. Every other way of closing the dialog goes through one
 * remembered DismissHandler, which is also given the processing flag.
 */
package com.evneza.app.subscription

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.evneza.app.auth.AuthManager
import com.evneza.app.ui.accentOrange
import com.evneza.app.ui.cardDark
import com.evneza.app.ui.textGray

/**
 * The Cloud Pass offer: a signed-in user subscribes through Google Play; a guest is asked to sign
 * in first. Dismissal is blocked while a purchase is processing.
 */
@Composable
fun SubscriptionDialog(onDismiss: () -> Unit, onSubscribed: () -> Unit) {
    val context = LocalContext.current
    val user = AuthManager.auth.currentUser
    // This one flag is shared by the dismiss handler, the click handler, the button content and
    // the button's enabled state.
    val isProcessing = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    // Keying on onDismiss gives a new handler when the callback changes, while the same processing
    // state is kept.
    val dismiss = remember(onDismiss) { DismissHandler(onDismiss, isProcessing) }

    // With the Unit key, this runs once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { PlayBillingManager.initialize(context) }

    // Back presses and taps outside the dialog go through the same handler as the close buttons.
    Dialog(onDismissRequest = dismiss) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardDark)
        ) {
            Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Evneza Cloud Pass", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    IconButton(onClick = dismiss, content = SubscriptionDialogSlots.closeIcon)
                }
                Text(
                    "Unlock 100% ad-free gaming, unlimited manual & automatic cloud saves and cross-device sync.",
                    color = textGray,
                    fontSize = 13.sp
                )
                // The price line is shown only once a formatted price is available.
                PlayBillingManager.formattedSubscriptionPrice.value?.let { price ->
                    Spacer(Modifier.height(8.dp))
                    Text("$price / month", color = accentOrange, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                statusMessage.value?.let { message ->
                    Spacer(Modifier.height(8.dp))
                    Text(message, color = Color.LightGray, fontSize = 12.sp)
                }
                Spacer(Modifier.height(16.dp))
                // A guest's button calls onDismiss directly, not through the dismiss handler.
                if (user == null) {
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
                        content = SubscriptionDialogSlots.signInFirstLabel
                    )
                } else {
                    // With no key, the same content object is kept across recompositions.
                    val buttonContent = remember { SubscribeButtonContent(isProcessing) }
                    Button(
                        onClick = SubscribeClickHandler(context as? Activity, context, user, isProcessing, statusMessage, onSubscribed, onDismiss),
                        enabled = !isProcessing.value,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = accentOrange)
                    ) {
                        with(buttonContent) { Content() }
                    }
                }
                // "Maybe later" takes the same dismiss path as the close icon.
                TextButton(onClick = dismiss, content = SubscriptionDialogSlots.maybeLaterLabel)
            }
        }
    }
}
