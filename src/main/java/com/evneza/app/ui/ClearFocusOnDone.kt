/*
 * Keyboard action handler that clears focus through the given FocusManager and ignores the action
 * scope it receives.
 */
package com.evneza.app.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

internal class ClearFocusOnDone(val focusManager: FocusManager) : Function1<KeyboardActionScope, Unit> {
    override operator fun invoke(scope: KeyboardActionScope) {
        focusManager.clearFocus()
    }
}
