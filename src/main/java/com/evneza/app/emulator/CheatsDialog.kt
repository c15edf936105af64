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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evneza.app.ui.accentOrange
import com.evneza.app.ui.cardDark
import com.evneza.app.ui.textGray
import com.evneza.app.ui.textWhite

/**
 * The cheats overlay of the native emulator: tab 0 lists the game's cheats with a switch and a
 * delete button each, tab 1 adds one (a blank name becomes "Cheat #n").
 */
@Composable
fun CheatsDialog(
    title: String,
    cheats: List<CheatItem>,
    onAdd: (String, String) -> Unit,
    onToggle: (CheatItem, Boolean) -> Unit,
    onDelete: (CheatItem) -> Unit,
    onDismiss: () -> Unit,
) {
    val selectedTab = remember { mutableIntStateOf(0) }
    val cheatName = remember { mutableStateOf("") }
    val cheatCode = remember { mutableStateOf("") }
    val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = textWhite, unfocusedTextColor = textWhite)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = NoOpAction),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .padding(16.dp)
                .background(cardDark, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Cheats • $title", color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TabButton("My Cheats (${cheats.size})", selectedTab.intValue == 0, SelectTabZero(selectedTab))
                TabButton("Add Cheat", selectedTab.intValue == 1, SelectTabOne(selectedTab))
            }
            if (selectedTab.intValue == 0) {
                if (cheats.isEmpty()) {
                    Text("No cheats for this game yet.", color = textGray, fontSize = 13.sp)
                    TextButton(onClick = AddFirstCheatClick(selectedTab)) { Text("Add your first cheat", color = accentOrange) }
                } else {
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 260.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = CheatsListContent(cheats, onToggle, onDelete)
                    )
                }
            } else {
                OutlinedTextField(
                    value = cheatName.value,
                    onValueChange = CheatNameChange(cheatName),
                    label = { Text("Name (optional)") },
                    singleLine = true,
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = cheatCode.value,
                    onValueChange = CheatCodeChange(cheatCode),
                    label = { Text("Code (several: one per line or joined with +)") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = AddCheatAction(cheats, onAdd, cheatCode, cheatName, selectedTab)),
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = AddCheatClick(cheats, onAdd, cheatCode, cheatName, selectedTab),
                    enabled = cheatCode.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accentOrange,
                        disabledContainerColor = Color(0xFF3A3A4A),
                        disabledContentColor = textGray
                    )
                ) { Text("Add & Activate") }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("Close", color = textWhite) }
            }
        }
    }
}

@Composable
private fun TabButton(label: String, selected: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) accentOrange else Color(0xFF2B2B3D),
            contentColor = if (selected) Color.Black else textWhite
        )
    ) { Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}
