/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.evneza.app.ui

object CloudSaveNullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?) = null
}
