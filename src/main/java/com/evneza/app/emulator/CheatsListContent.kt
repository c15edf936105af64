/*
 * Fills a lazy list with one bordered card per cheat, keyed by the cheat's id so each card keeps
 * its identity when items are added, removed or reordered. The card body comes from
 * CheatCardContent, which receives the toggle and delete callbacks unchanged.
 */
package com.evneza.app.emulator

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CheatsListContent(
    private val cheats: List<CheatItem>,
    private val onToggleCheat: (CheatItem, Boolean) -> Unit,
    private val onDeleteCheat: (CheatItem) -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Ids must be unique across cheats, because the lazy list rejects a duplicate key.
        scope.items(
            items = cheats,
            key = { it.id }
        ) { cheat ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFF1B1B26)
                ),
                border = BorderStroke(
                    1.dp,
                    if (cheat.isEnabled) Color(0xFFFBBF24).copy(alpha = 0.5f)
                    else Color(0xFF2B2B3D)
                )
            ) {
                // Called inside Card's content lambda, so the row is drawn within the card's shape
                // and border.
                CheatCardContent(
                    cheat = cheat,
                    onToggleCheat = onToggleCheat,
                    onDeleteCheat = onDeleteCheat
                ).Content()
            }
        }
    }
}
