/*
 * Opens a fixed channel link with an ACTION_VIEW intent after starting to close the drawer, and
 * shows a short toast when starting the activity throws.
 */
package com.evneza.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GameListTelegramAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch { drawerState.close() }
        // startActivity throws ActivityNotFoundException when no app handles the link; the catch
        // covers that and any other exception.
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"))
            context.startActivity(browserIntent)
        } catch (e: Exception) {
            Toast.makeText(context, "Could not open Telegram", Toast.LENGTH_SHORT).show()
        }
    }
}
