/*
 * White "Log Out" text; its RowScope receiver lets it fill slots that take row-scoped content.
 */
package com.evneza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val logOutLabel: @Composable RowScope.() -> Unit = { Text("Log Out", color = Color.White) }
