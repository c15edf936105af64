package com.evneza.app.ui

/**
 * Default key for list items: always null
 */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
