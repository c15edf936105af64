/*
 * Draws the top bar's trailing actions: a presence pill showing the online and playing counts read
 * from PresenceManager, and a button that shows or hides the search field. The caller owns all
 * three MutableState values, so taps here change state that the rest of the screen reads. Tapping
 * the pill sets the support server dialog flag. Tapping the search button flips visibility, and
 * when it hides the field it also clears the query and the focus.
 */
package com.evneza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evneza.app.network.PresenceManager

// TopAppBar Actions (Presence + Search Toggle)
@Composable
internal fun GameListTopBarActions(
    showSupportServerDialog: MutableState<Boolean>,
    focusManager: FocusManager,
    isSearchVisible: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    // Both counts are read once per composition as plain Ints, so changes to them reach the UI
    // when this composable recomposes.
    val onlineCount = PresenceManager.onlineCount.intValue
    val playingTotal = PresenceManager.playingTotal.intValue

    // Presence indicator; tapping it opens the support server dialog
    Box(
        modifier = Modifier
            .padding(end = 4.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF1B1D28))
            .border(1.dp, Color(0xFF2E344A), RoundedCornerShape(20.dp))
            .clickable { showSupportServerDialog.value = true }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The pill reads left to right: green online dot, online count, divider dot, controller
        // icon, and playing count, with fixed spacers between them.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Online dot + count
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF00E676))
            )
            Spacer(modifier = Modifier.width(5.dp))
            // The counts are shown as raw integers with no formatting, so larger numbers make the
            // pill wider.
            Text(
                text = "$onlineCount",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // Equal 6.dp gaps on both sides keep the divider dot centred between the two groups.
            Spacer(modifier = Modifier.width(6.dp))
            // Divider dot
            Text("•", color = textGray, fontSize = 10.sp)
            Spacer(modifier = Modifier.width(6.dp))
            // Controller icon + playing count
            Icon(
                imageVector = Icons.Default.SportsEsports,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = accentOrange
            )
            // The icon and the count use the same accent colour, which pairs the playing total
            // with its controller icon.
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "$playingTotal",
                color = accentOrange,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // Search Toggle
    IconButton(onClick = {
        isSearchVisible.value = !isSearchVisible.value
        if (!isSearchVisible.value) {
            // This runs only when the toggle has just hidden search, so reopening it starts with
            // an empty query and the caller sees "" straight away.
            searchQuery.value = ""
            // Focus is cleared because the search field is being hidden and should not keep input
            // focus.
            focusManager.clearFocus()
        }
    }) {
        // The icon shows the state after the toggle: Close while search is visible and Search
        // while it is hidden.
        Icon(
            imageVector = if (isSearchVisible.value) Icons.Default.Close else Icons.Default.Search,
            contentDescription = "Search",
            tint = Color.White
        )
    }
}
