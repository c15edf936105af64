/*
 * Wraps a delete callback as a function object that runs it when invoked.
 */
package com.evneza.app.ui

internal class CloudSaveCardDeleteAction(private val onDelete: () -> Unit) : () -> Unit {
    override fun invoke() { onDelete() }
}
