/*
 * White "Sign In with Google" text, typed with a RowScope receiver for row-scoped content slots.
 */
package com.evneza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val signInLabel: @Composable RowScope.() -> Unit = { Text("Sign In with Google", color = Color.White) }
