/*
 * Card click handler that opens GameDetailActivity for one game and skips clicks that arrive
 * within 500 ms of the last accepted one.
 */
package com.evneza.app.ui

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import com.evneza.app.models.Game

internal class LaunchGameDetail(val context: Context, val lastCardClickTime: MutableLongState, val game: Game) : Function0<Unit> {
    override operator fun invoke() {
        val now = SystemClock.elapsedRealtime()
        // Debounce on a monotonic clock: if a click is accepted at 10,000 ms, a click at 10,300
        // gives 300 < 500 and is dropped without moving the stamp, while a click at 10,600
        // launches.
        if (now - lastCardClickTime.longValue < 500) return
        lastCardClickTime.longValue = now
        val intent = Intent(context, GameDetailActivity::class.java).apply {
            putExtra("GAME", game)
        }
        context.startActivity(intent)
    }
}
