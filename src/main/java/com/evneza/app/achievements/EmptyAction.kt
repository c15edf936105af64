/*
 * A singleton no-argument callback whose invocation has no effect.
 */
package com.evneza.app.achievements

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
