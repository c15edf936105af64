/*
 * Content-type function for local saves that ignores its argument and always returns null.
 */
package com.evneza.app.ui

object LocalSaveNullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?) = null
}
