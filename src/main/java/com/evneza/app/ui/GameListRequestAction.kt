/*
 * Closes the drawer and raises one of two dialog flags, chosen by whether AuthManager reports a
 * signed-in user; the screen reads these flags to show the dialog.
 */
package com.evneza.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.evneza.app.auth.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GameListRequestAction(
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showGuestNoticeDialog: MutableState<Boolean>,
    private val showRequestGameDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The launch returns at once, so the flag is set while the drawer is still closing.
        coroutineScope.launch { drawerState.close() }
        // Guests get a notice instead of the request form
        if (AuthManager.auth.currentUser == null) {
            showGuestNoticeDialog.value = true
        } else {
            showRequestGameDialog.value = true
        }
    }
}
