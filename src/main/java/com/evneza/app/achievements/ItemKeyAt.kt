/*
 * Turns a per-item key function into an index-based lookup over the captured items list.
 */
package com.evneza.app.achievements

internal class ItemKeyAt(
    private val key: (AchievementItem) -> Any?,
    private val items: List<AchievementItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
