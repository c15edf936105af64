/*
 * Content-type function that ignores its item and always returns null.
 */
package com.evneza.app.emulator

object CheatItemsContentTypeNone : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
