package com.evneza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object RequestCancelButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        // textGray makes this muted next to the white bold labels.
        Text("Cancel", color = textGray, fontSize = 13.sp)
    }
}
