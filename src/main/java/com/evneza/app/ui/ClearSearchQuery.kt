/*
 * Clears the shared search query state by writing an empty string when invoked.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableState

internal class ClearSearchQuery(private val searchQuery: MutableState<String>) : () -> Unit {
    override fun invoke() {
        searchQuery.value = ""
    }
}
