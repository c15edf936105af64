/*
 * Maps a local save item to the absolute path of its backing file.
 */
package com.evneza.app.ui

internal object LocalSaveAbsolutePath : Function1<LocalSaveItem, String> {
    override fun invoke(save: LocalSaveItem) = save.file.absolutePath
}
