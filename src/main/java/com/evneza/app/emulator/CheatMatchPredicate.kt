/*
 * Two cheats match only when their ids are equal; name and code are ignored.
 */
package com.evneza.app.emulator

internal class CheatMatchPredicate(private val cheat: CheatItem) : (CheatItem) -> Boolean {
    override fun invoke(other: CheatItem): Boolean {
        return other.id == cheat.id
    }
}
