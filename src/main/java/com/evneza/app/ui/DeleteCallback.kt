/*
 * No-argument action whose invocation just forwards to the wrapped onDelete callback.
 */
package com.evneza.app.ui

internal class DeleteCallback(
    private val onDelete: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() = onDelete()
}
