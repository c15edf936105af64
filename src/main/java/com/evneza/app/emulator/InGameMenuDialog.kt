package com.evneza.app.emulator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evneza.app.ui.accentOrange
import com.evneza.app.ui.cardDark
import com.evneza.app.ui.danger
import com.evneza.app.ui.textGray
import com.evneza.app.ui.textWhite

/**
 * The pause menu of the emulators, drawn over the paused game. Load is offered only when a save
 * exists; Cheats and Show Touch Pad only where the screen has them. Taps outside the card are
 * swallowed.
 */
@Composable
fun InGameMenuDialog(
    title: String,
    subtitle: String,
    hasSave: Boolean,
    onResume: () -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit,
    onLoad: () -> Unit,
    onSubscription: () -> Unit,
    onMultiplayer: () -> Unit,
    onCustomizeControls: () -> Unit,
    onExit: () -> Unit,
    onCloudUpload: () -> Unit,
    onCloudLoad: () -> Unit,
    onCheats: (() -> Unit)? = null,
    onShowTouchControls: (() -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = InGameMenuBackdropTap),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .padding(16.dp)
                .background(cardDark, RoundedCornerShape(16.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = InGameMenuCardTap)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle.uppercase(), color = textGray, fontSize = 12.sp)
            MenuRow {
                MenuButton("Resume", onResume, Modifier.weight(1f), accentOrange, Color.Black)
                MenuButton("Save State", onSave, Modifier.weight(1f))
                MenuButton("Load State", onLoad, Modifier.weight(1f), enabled = hasSave)
            }
            MenuRow {
                MenuButton("Restart", onReset, Modifier.weight(1f))
                onCheats?.let { MenuButton("Cheats", it, Modifier.weight(1f)) }
                MenuButton("Controls", onCustomizeControls, Modifier.weight(1f))
            }
            MenuRow {
                MenuButton("Multiplayer", onMultiplayer, Modifier.weight(1f))
                MenuButton("Cloud Pass", onSubscription, Modifier.weight(1f))
                onShowTouchControls?.let { MenuButton("Show Touch Pad", it, Modifier.weight(1f)) }
            }
            MenuRow {
                MenuButton("Cloud Upload", onCloudUpload, Modifier.weight(1f))
                MenuButton("Cloud Load", onCloudLoad, Modifier.weight(1f))
            }
            MenuButton("Exit Game", onExit, Modifier.fillMaxWidth(), danger, textWhite)
        }
    }
}

@Composable
private fun MenuRow(content: @Composable RowScope.() -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
private fun MenuButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    container: Color = Color(0xFF2B2B3D),
    content: Color = textWhite,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = Color(0xFF22222C),
            disabledContentColor = Color(0xFF6B6B78)
        )
    ) { Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
}
