/*
 * Builds the lazy-list item body for cloud saves. Each index is cast to CloudSave, so an item of
 * another type throws. That save is drawn as a CloudSaveCard with a LoadCloudSave action and a
 * DeleteCloudSave action. The delete action is given the user, the shared loading flag and the
 * cloud saves list state.
 */
package com.evneza.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser

class CloudSaveItemContent(
    private val items: List<Any?>,
    private val context: Context,
    private val user: FirebaseUser,
    private val isCloudLoading: MutableState<Boolean>,
    private val cloudSaves: MutableState<List<CloudSave>>,
) {
    // Item content for the lazy list: one card per cloud save at the given index.
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val save = items[index] as CloudSave
        CloudSaveCard(
            save,
            context,
            LoadCloudSave(context, save),
            DeleteCloudSave(save, context, user, isCloudLoading, cloudSaves),
        )
    }
}
