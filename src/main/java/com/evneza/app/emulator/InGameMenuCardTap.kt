/*
 * Another shared no-op tap handler; invoking it changes no state.
 */
package com.evneza.app.emulator

internal object InGameMenuCardTap : Function0<Unit> {
    override fun invoke() {}
}
