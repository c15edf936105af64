/*
 * Turns a per-cheat content-type function into an index-based one by looking up the captured list.
 */
package com.evneza.app.emulator

class CheatItemsContentType(
    private val contentType: (CheatItem) -> Any?,
    private val items: List<CheatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
