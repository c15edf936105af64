/*
 * A second Gson type token for List<CheatItem>, the same type as CheatItemsTypeToken.
 */
package com.evneza.app.emulator

import com.google.gson.reflect.TypeToken

class SavedCheatsTypeToken : TypeToken<List<CheatItem>>()
