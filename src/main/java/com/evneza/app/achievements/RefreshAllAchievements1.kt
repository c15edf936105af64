/*
 * A private function with no arguments and an empty body, so calling it does nothing.
 */
package com.evneza.app.achievements

private fun RefreshAllAchievements1() {}
