/*
 * Holds ready-made composable lambdas for the load screen's icons and button labels, kept as
 * values so callers can hand them straight to slot parameters such as a text field's icon slot or
 * a Button's content. The RowScope-typed values fit only where a RowScope receiver is supplied, as
 * in Material3 Button content, while the plain ones fit any composable slot. Each draws fixed text
 * or a fixed icon and takes no parameters or state.
 */
package com.evneza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val subscribeLabel: @Composable () -> Unit = {
    Text("SUBSCRIBE TO CLOUD PASS", color = Color.White, fontSize = 11.sp)
}

private val stopLabel: @Composable () -> Unit = {
    Text("STOP", color = Color.White, fontSize = 14.sp, maxLines = 1)
}

internal val loadScreenSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = textGray)
}

/**
 * Unlike the search icon, this one has a content description, so accessibility services announce
 * it as "Clear".
 */
internal val loadScreenClearSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear", tint = textGray, modifier = Modifier.size(18.dp))
}

internal val loadScreenSubscribeButtonContent: @Composable RowScope.() -> Unit = {
    Text("SUBSCRIBE TO CLOUD PASS", color = Color.White, fontWeight = FontWeight.Bold)
}

/**
 * Runs inside the button's row, so the 8dp spacer puts a horizontal gap between the icon and the
 * label.
 */
internal val loadScreenBrowseGamesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.SportsEsports, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    Spacer(modifier = Modifier.width(8.dp))
    Text("BROWSE GAMES", color = Color.White, fontWeight = FontWeight.Bold)
}
