/*
 * Returns null for any argument, so every item reports no content type.
 */
package com.evneza.app.achievements

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
