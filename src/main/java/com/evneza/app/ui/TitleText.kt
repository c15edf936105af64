/*
 * Shows the title of the game in the shared state, and recomposes when that state is replaced.
 */
package com.evneza.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.evneza.app.models.Game

/**
 * The game's title in bold white, on a single line.
 */
class TitleText(
    private val gameState: MutableState<Game>
) {
    @Composable
    operator fun invoke() {
        // With maxLines at 1 and Ellipsis, a title too wide for its space is cut off and ends with
        // an ellipsis instead of wrapping to a second line.
        Text(
            text = gameState.value.title,
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
