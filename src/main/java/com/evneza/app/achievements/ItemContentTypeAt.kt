/*
 * Turns a per-item content-type function into an index lookup by reading items[index] first.
 */
package com.evneza.app.achievements

internal class ItemContentTypeAt(
    private val contentType: (AchievementItem) -> Any?,
    private val items: List<AchievementItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
