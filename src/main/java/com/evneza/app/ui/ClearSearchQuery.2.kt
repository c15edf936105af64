package com.evneza.app.ui

import androidx.compose.runtime.MutableState

internal class ClearSearchQuery(
    private val searchQuery: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Sets an empty string, never null, since the state holds a non-null String.
        searchQuery.value = ""
    }
}
