/*
 * Wraps a load callback as a function object that runs it when invoked.
 */
package com.evneza.app.ui

internal class CloudSaveCardLoadAction(private val onLoad: () -> Unit) : () -> Unit {
    override fun invoke() { onLoad() }
}
