/*
 * Handles the submit click for a game request. It first checks the trimmed title and the signed-in
 * user on the calling thread and writes any problem into errorMessage. It then launches a
 * coroutine that calls uriToBase64 on the IO dispatcher for the optional image, builds the payload
 * and sends it. isSubmitting is raised before the launch and cleared in finally, so it covers the
 * whole request. Success shows a toast and calls onDismiss; failure writes the exception text into
 * errorMessage.
 */
package com.evneza.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evneza.app.auth.AuthManager
import com.evneza.app.models.GameRequestPayload
import com.evneza.app.network.RetrofitClient
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GameRequestClick(
    private val coroutineScope: CoroutineScope,
    private val gameTitle: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val isSubmitting: MutableState<Boolean>,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val selectedImageUri: MutableState<Uri?>,
    private val selectedConsole: MutableState<String>,
    private val notes: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val title = gameTitle.value.trim()
        if (title.isEmpty()) {
            errorMessage.value = "Please enter game title"
            return
        }

        val user = AuthManager.auth.getCurrentUser()
        if (user == null) {
            errorMessage.value = "Sign in required to submit request"
            return
        }

        // These are set before launching so the flag is already on while the coroutine runs, and
        // any message left from an earlier attempt is cleared.
        isSubmitting.value = true
        errorMessage.value = null

        coroutineScope.launch {
            try {
                // If image is present, convert to Base64
                val base64 = withContext(Dispatchers.IO) {
                    // With no image selected, the payload carries an empty string instead of null.
                    selectedImageUri.value?.let { uriToBase64(context, it) } ?: ""
                }

                val payload = GameRequestPayload(
                    title = title,
                    console = selectedConsole.value.lowercase(Locale.ROOT),
                    userId = user.getUid(),
                    userEmail = user.getEmail() ?: "",
                    notes = notes.value.trim(),
                    screenshotBase64 = base64
                )

                withContext(Dispatchers.IO) {
                    RetrofitClient.api.submitGameRequest(payload)
                }

                Toast.makeText(context, "Game request submitted! We will review it soon.", Toast.LENGTH_LONG).show()
                onDismiss()
            } catch (e: Exception) {
                e.printStackTrace()
                // localizedMessage may be null; the code then falls back to message, and if both
                // are null the text ends in "null".
                errorMessage.value = "Submission failed: ${e.localizedMessage ?: e.message}"
            } finally {
                // This runs after success, including after onDismiss, and after failure, so the
                // flag is always reset.
                isSubmitting.value = false
            }
        }
    }
}
