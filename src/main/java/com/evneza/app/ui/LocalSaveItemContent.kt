package com.evneza.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Holds what each local save card needs, so the item content can read a save by its index alone.
 */
class LocalSaveItemContent(
    private val items: List<Any?>,
    private val context: Context,
    private val localSaves: MutableState<List<LocalSaveItem>>,
) {
    // Item content for the lazy list: one card per local save at the given index.
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val save = items[index] as LocalSaveItem
        LocalSaveCard(
            save,
            context,
            LaunchLocalSave(context, save),
            DeleteLocalSave(save, context, localSaves),
        )
    }
}
