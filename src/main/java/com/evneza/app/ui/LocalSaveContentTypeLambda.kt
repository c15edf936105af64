/*
 * Adapts a per-item content-type function into a lookup by index, applying it to items[index].
 */
package com.evneza.app.ui

class LocalSaveContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
