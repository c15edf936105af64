/*
 * Turns a per-item key function into a key lookup by index over the local saves; an index out of
 * range throws.
 */
package com.evneza.app.ui

class LocalSaveKeyLambda(
    private val key: Function1<LocalSaveItem, Any>,
    private val items: List<LocalSaveItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
