/*
 * Reloads the local and cloud save lists each time the observed lifecycle owner resumes, writing
 * results into Compose states that the caller owns and reads.
 */
package com.evneza.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.auth.FirebaseUser

internal class LoadScreenObserver(
        private val context: Context,
        private val localSaves: MutableState<List<LocalSaveItem>>,
        private val user: FirebaseUser?,
        private val isCloudLoading: MutableState<Boolean>,
        private val cloudSaves: MutableState<List<CloudSave>>
    ) : LifecycleEventObserver {
        override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
            // Only ON_RESUME triggers the reload, so the lists refresh whenever the owner returns
            // to the foreground; other events are ignored.
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshLocalSaves(context, localSaves)
                refreshCloudSaves(user, isCloudLoading, cloudSaves)
            }
        }
    }
