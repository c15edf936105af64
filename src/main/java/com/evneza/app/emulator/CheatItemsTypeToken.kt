/*
 * Gives Gson the generic type List<CheatItem> for deserializing cheat lists.
 */
package com.evneza.app.emulator

import com.google.gson.reflect.TypeToken

class CheatItemsTypeToken : TypeToken<List<CheatItem>>()
