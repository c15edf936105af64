/*
 * Turns a per-save key function into a key lookup by index; an index out of range throws.
 */
package com.evneza.app.ui

class CloudSaveKeyLambda(
    private val key: Function1<CloudSave, Any>,
    private val items: List<CloudSave>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
