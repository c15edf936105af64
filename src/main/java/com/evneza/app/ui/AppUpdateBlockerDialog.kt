package com.evneza.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.DialogProperties

import com.evneza.app.models.AppUpdateConfig

/**
 * Stops the app when the server requires a newer version: it can't be dismissed, only left for
 * the Play Store or the website, each shown when the config asks for it.
 */
@Composable
fun AppUpdateBlockerDialog(
    config: AppUpdateConfig,
    onUpdateClick: () -> Unit,
    onWebsiteClick: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = cardDark,
        title = { Text(config.title, color = Color.White, fontWeight = FontWeight.Bold) },
        text = {
            val version = if (config.targetVersionName.isNotBlank()) "\n\nRequired version: ${config.targetVersionName}" else ""
            Text(config.message + version, color = textGray)
        },
        confirmButton = {
            if (config.showPlayStoreBtn) {
                Button(onClick = onUpdateClick, colors = ButtonDefaults.buttonColors(containerColor = accentOrange)) {
                    Text("Update on Play Store", color = Color.White)
                }
            }
        },
        dismissButton = {
            if (config.showWebsiteBtn) {
                TextButton(onClick = onWebsiteClick) { Text("Download from Website", color = accentOrange) }
            }
        }
    )
}
