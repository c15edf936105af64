/*
 * Gives Gson the full List<AchievementItem> type for deserializing achievement arrays.
 */
package com.evneza.app.achievements

import com.google.gson.reflect.TypeToken

class AchievementManagerInitialListType : TypeToken<List<AchievementItem>>()
