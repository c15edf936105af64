/*
 * Shows the submit button's content based on the shared isSubmitting flag. While a request runs,
 * it shows a small white spinner and "Submitting...". Otherwise it shows a bold "Submit Request".
 * As a RowScope extension, it must be called inside a Row-based scope such as button content,
 * where its items sit side by side.
 */
package com.evneza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SubmitButtonLabel(isSubmitting: MutableState<Boolean>) {
    if (isSubmitting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        // The 8.dp gap separates the 16.dp spinner from the label.
        Spacer(Modifier.width(8.dp))
        Text("Submitting...", color = Color.White, fontSize = 13.sp)
    } else {
        Text("Submit Request", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
