package com.evneza.app.emulator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evneza.app.ui.accentOrange
import com.evneza.app.ui.cardDark
import com.evneza.app.ui.danger
import com.evneza.app.ui.textGray
import com.evneza.app.ui.textWhite

/**
 * The multiplayer room overlay of both emulators: host a room, find rooms on the local network or
 * join one by address, see the players with their ping, and leave. Taps outside the card are
 * swallowed so they don't reach the gamepad below; the close button and Back dismiss it.
 */
@Composable
fun MultiplayerDialog(
    title: String,
    subtitle: String,
    manager: NetplayManager,
    gamepadInput: GamepadInputManager,
    onDismiss: () -> Unit,
) {
    var hostAddress by remember { mutableStateOf("") }
    DisposableEffect(manager) { onDispose { manager.stopDiscovery() } }
    val role = manager.role.value

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = MultiplayerDialogEmptyAction),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .padding(16.dp)
                .background(cardDark, RoundedCornerShape(16.dp))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Multiplayer (LAN)", color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("$title • $subtitle", color = textGray, fontSize = 12.sp)
            if (manager.statusMessage.value.isNotEmpty()) {
                Text(
                    manager.statusMessage.value,
                    color = if (manager.state.value == NetplayState.ERROR || manager.state.value == NetplayState.DISCONNECTED) danger else accentOrange,
                    fontSize = 13.sp
                )
            }

            when (role) {
                NetplayRole.NONE -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { manager.startHosting(title, subtitle) },
                            colors = ButtonDefaults.buttonColors(containerColor = accentOrange)
                        ) { Text("Host Room") }
                        Button(onClick = { manager.startDiscovery() }) { Text("Find Rooms") }
                    }
                    manager.discoveredRooms.forEach { room ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(room.hostName, color = textWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text("${room.gameTitle} (${room.console}) • ${room.hostAddress}", color = textGray, fontSize = 11.sp)
                            }
                            Button(onClick = { manager.joinRoom(room.hostAddress, room.port) }) { Text("Join") }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = hostAddress,
                            onValueChange = { hostAddress = it },
                            label = { Text("Host IP") },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textWhite, unfocusedTextColor = textWhite),
                            modifier = Modifier.weight(1f)
                        )
                        Button(
                            onClick = { manager.joinRoom(hostAddress.trim()) },
                            enabled = hostAddress.isNotBlank(),
                            colors = ButtonDefaults.buttonColors(disabledContainerColor = Color(0xFF3A3A4A), disabledContentColor = textGray)
                        ) { Text("Join") }
                    }
                    Text("Your IP: ${manager.getLocalIpAddress()}", color = textGray, fontSize = 11.sp)
                }
                NetplayRole.HOST -> {
                    Text("Player 1: ${manager.localDeviceName} (you)", color = textWhite, fontSize = 14.sp)
                    manager.connectedPeers.forEach { peer ->
                        Text("Player ${peer.playerIndex + 1}: ${peer.name} • ${peer.pingMs} ms", color = textWhite, fontSize = 14.sp)
                    }
                }
                NetplayRole.CLIENT -> {
                    if (manager.isConnected()) {
                        Text(
                            "Player ${manager.clientPlayerNumber.intValue} with ${manager.peerName.value} • ${manager.pingMs.longValue} ms",
                            color = textWhite,
                            fontSize = 14.sp
                        )
                    }
                }
            }

            if (gamepadInput.connectedControllers.isNotEmpty()) {
                Text("Controllers on this device", color = textGray, fontSize = 12.sp)
                gamepadInput.connectedControllers.forEach { controller ->
                    val player = if (controller.isPlayer1) "Player 1" else if (controller.isPlayer2) "Player 2" else "-"
                    Text("${controller.name}: $player", color = textWhite, fontSize = 13.sp)
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (role != NetplayRole.NONE) {
                    TextButton(onClick = { manager.disconnect() }) {
                        Text(if (role == NetplayRole.HOST) "Close Room" else "Leave", color = danger)
                    }
                }
                TextButton(onClick = onDismiss) { Text("Close", color = textWhite) }
            }
        }
    }
}
