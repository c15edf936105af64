package com.evneza.app.emulator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evneza.app.ui.GamepadLayoutConfig
import com.evneza.app.ui.accentOrange
import com.evneza.app.ui.textGray
import com.evneza.app.ui.textWhite

/**
 * The bar shown while the on-screen controls are edited: the clusters are dragged on the overlay,
 * size and opacity are set here (within the ranges GamepadPreferences loads), then Save or Reset.
 */
@Composable
fun CustomizeControlsToolbar(
    config: GamepadLayoutConfig,
    onChange: (GamepadLayoutConfig) -> Unit,
    onReset: () -> Unit,
    onSave: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 80.dp, vertical = 48.dp)
            .background(Color(0xE61E1E2A), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text("Drag the controls to move them", color = textGray, fontSize = 11.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Size", color = textWhite, fontSize = 12.sp, modifier = Modifier.width(48.dp))
            Slider(
                value = config.buttonScale,
                onValueChange = ButtonScaleChange(onChange, config),
                valueRange = 0.7f..1.5f,
                colors = SliderDefaults.colors(thumbColor = accentOrange, activeTrackColor = accentOrange),
                modifier = Modifier.weight(1f)
            )
            Text("Opacity", color = textWhite, fontSize = 12.sp, modifier = Modifier.width(56.dp))
            Slider(
                value = config.buttonOpacity,
                onValueChange = ButtonOpacityChange(onChange, config),
                valueRange = 0.3f..1.0f,
                colors = SliderDefaults.colors(thumbColor = accentOrange, activeTrackColor = accentOrange),
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onReset) { Text("Reset", color = textWhite) }
            Button(
                onClick = onSave,
                colors = ButtonDefaults.buttonColors(containerColor = accentOrange, contentColor = Color.Black)
            ) { Text("Save", fontWeight = FontWeight.Bold) }
        }
    }
}
