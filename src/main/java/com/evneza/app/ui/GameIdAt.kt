/*
 * Key function for the grid that maps a position to that game's _id; Compose requires these keys
 * to be unique among items.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableState
import com.evneza.app.models.Game

internal class GameIdAt(val games: MutableState<List<Game>>) : Function1<Int, Any> {
    override operator fun invoke(index: Int) : Any {
        return games.value[index]._id
    }
}
