/*
 * Draws the cover of the game held in the shared state with Coil's AsyncImage, and recomposes when
 * that state is replaced.
 */
package com.evneza.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import coil.compose.AsyncImage

import com.evneza.app.R
import com.evneza.app.models.Game

/**
 * The game's cover, with a placeholder image while loading and on error.
 */
class CoverImageContent(
    private val gameState: MutableState<Game>
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called from inside a Column's
     * content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        AsyncImage(
            model = gameState.value.coverImageUrl,
            contentDescription = gameState.value.title,
            modifier = Modifier.fillMaxSize(),
            placeholder = painterResource(R.drawable.game_placeholder),
            error = painterResource(R.drawable.game_placeholder),
            contentScale = ContentScale.Crop
        )
    }
}
