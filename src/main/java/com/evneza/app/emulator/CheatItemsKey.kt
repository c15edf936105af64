/*
 * Turns a per-cheat key function into an index-based one over the captured list.
 */
package com.evneza.app.emulator

class CheatItemsKey(
    private val key: (CheatItem) -> Any?,
    private val items: List<CheatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
