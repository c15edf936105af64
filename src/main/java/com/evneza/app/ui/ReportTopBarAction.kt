/*
 * Places a report icon in a top bar's actions row, where a tap only sets the shared dialog flag
 * and leaves showing the dialog to whatever observes it.
 */
package com.evneza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The top bar's report button: an IconButton whose click runs [ShowReportDialogAction].
 */
class ReportTopBarAction(
    private val showReportDialog: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Keying remember on the state keeps one callback across recompositions and makes a new
        // one only when a different state object is passed.
        val onClick = remember(showReportDialog) { ShowReportDialogAction(showReportDialog) }
        IconButton(
            onClick = onClick,
            enabled = true
        ) {
            Icon(Icons.Filled.Warning, contentDescription = "Report")
        }
    }
}
