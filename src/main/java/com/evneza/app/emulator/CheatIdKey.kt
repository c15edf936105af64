/*
 * Key function that maps a cheat to its id, for use with CheatItemsKey.
 */
package com.evneza.app.emulator

internal object CheatIdKey : (CheatItem) -> Any? {
    override fun invoke(cheat: CheatItem): Any? = cheat.id
}
