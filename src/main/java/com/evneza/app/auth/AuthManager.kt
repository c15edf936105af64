package com.evneza.app.auth

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

object AuthManager {
    val auth: FirebaseAuth = Firebase.auth
    
    // Web Client ID for Google Sign-In
    const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    fun getSignInClient(context: Context): GoogleSignInClient {
        // The ID token is requested for WEB_CLIENT_ID, so that value must match the web client
        // registered for Firebase.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(WEB_CLIENT_ID)
            .requestEmail()
            .build()
        return GoogleSignIn.getClient(context, gso)
    }

    /**
     * onComplete waits for the Google client's sign-out task, firing on success or failure; the
     * Firebase sign-out before it takes effect at once.
     */
    fun signOut(context: Context, onComplete: () -> Unit) {
        auth.signOut()
        getSignInClient(context).signOut().addOnCompleteListener {
            onComplete()
        }
    }
}
