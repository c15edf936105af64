/*
 * Text-field change handler that writes each new query straight into the shared search state.
 */
package com.evneza.app.ui

import androidx.compose.runtime.MutableState

internal class SearchQueryChange(val searchQuery: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(query: String) {
        searchQuery.value = query
    }
}
