package com.evneza.app.ui

/**
 * Maps an item index to the content type of the item at that index
 */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie in 0 until items.size, otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
