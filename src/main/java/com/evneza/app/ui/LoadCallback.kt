/*
 * No-argument action whose invocation just forwards to the wrapped onLoad callback.
 */
package com.evneza.app.ui

internal class LoadCallback(
    private val onLoad: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() = onLoad()
}
