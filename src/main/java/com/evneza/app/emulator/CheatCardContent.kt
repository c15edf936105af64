/*
 * Draws one cheat as a single row: its name and code on the left, then an on/off switch and a
 * delete button. The card keeps no state of its own. The switch takes its position from
 * cheat.isEnabled and reports changes through CheatToggle. The button reports removal through
 * CheatDelete. Both handlers are built again on each composition and capture the cheat passed to
 * this instance.
 */
package com.evneza.app.emulator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CheatCardContent(
    private val cheat: CheatItem,
    private val onToggleCheat: (CheatItem, Boolean) -> Unit,
    private val onDeleteCheat: (CheatItem) -> Unit,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives this column all the width the switch and button leave over. Long
            // names or codes are then cut off with an ellipsis instead of pushing the controls out
            // of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = cheat.name,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(2.dp))
                // While the cheat is enabled, the code is drawn in the same color as the checked
                // switch track; when it is disabled, the code turns gray. This keeps the text
                // color in step with the switch.
                Text(
                    text = cheat.code,
                    color = if (cheat.isEnabled) Color(0xFFFBBF24) else Color.Gray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The checked state comes only from cheat.isEnabled, and a tap just calls
            // onToggleCheat with the cheat and the new value. The switch moves only after the
            // caller supplies an updated cheat and this content recomposes.
            Switch(
                checked = cheat.isEnabled,
                onCheckedChange = CheatToggle(onToggleCheat, cheat),
                modifier = Modifier.padding(horizontal = 4.dp),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = Color(0xFFFBBF24),
                    uncheckedThumbColor = Color.Gray,
                    uncheckedTrackColor = Color(0xFF262638)
                )
            )
            Spacer(modifier = Modifier.width(6.dp))
            // The click calls onDeleteCheat with this cheat straight away; there is no
            // confirmation step in this code.
            Button(
                onClick = CheatDelete(onDeleteCheat, cheat),
                modifier = Modifier,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFDC2626)
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    text = "×",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
