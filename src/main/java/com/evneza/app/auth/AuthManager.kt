/*
 * Signs users in to Firebase with a Google account and signs them out of both. getSignInClient
 * builds a Google client that asks for an ID token for WEB_CLIENT_ID and the email address. A
 * screen launches that client's sign-in intent and passes the result to onSignInResult, which
 * turns the account's ID token into a Firebase credential. The single FirebaseAuth in auth is
 * shared state: onSignInResult signs it in and signOut clears it. Every outcome reaches the user
 * only as a toast, and a successful sign-in also recreates the activity.
 */
package com.evneza.app.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

object AuthManager {
    val auth: FirebaseAuth = Firebase.auth
    
    // Web Client ID for Google Sign-In
    const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /**
     * A new client is built on each call. requestIdToken is what makes account.idToken non-null in
     * onSignInResult; without it, every sign-in ends in the null-token toast.
     */
    fun getSignInClient(context: Context): GoogleSignInClient {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(WEB_CLIENT_ID)
            .requestEmail()
            .build()
        return GoogleSignIn.getClient(context, gso)
    }

    fun signOut(context: Context, onComplete: () -> Unit) {
        auth.signOut()
        // Firebase signs out at once. The Google client signs out asynchronously, and onComplete
        // runs when that task finishes, whether it succeeded or failed.
        getSignInClient(context).signOut().addOnCompleteListener {
            onComplete()
        }
    }

    /**
     * The result of the Google sign-in intent, from the launcher of each screen that offers
     * sign-in: the account's ID token signs in to Firebase, then the activity is rebuilt.
     */
    fun onSignInResult(activity: Activity, data: Intent?) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // If the Google sign-in failed, getResult throws ApiException, which sends control to
            // the status-code branch below.
            val account = task.getResult(ApiException::class.java)
            val idToken = account.idToken
            // This task is kept only to tell whether a token existed. A null token gives null here
            // and leads to the toast below.
            val firebaseAuthTask = if (idToken != null) {
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                AuthManager.auth.signInWithCredential(credential)
                    .addOnCompleteListener(activity) { authResult ->
                        if (authResult.isSuccessful) {
                            Toast.makeText(activity, "Signed in as ${AuthManager.auth.currentUser?.displayName ?: "User"}", Toast.LENGTH_SHORT).show()
                            // Recreating the activity rebuilds the screen so it reads the newly
                            // signed-in auth.currentUser.
                            activity.recreate()
                        } else {
                            Toast.makeText(activity, authResult.exception?.localizedMessage ?: "Authentication Failed.", Toast.LENGTH_LONG).show()
                        }
                    }
            } else {
                null
            }
            if (firebaseAuthTask == null) {
                Toast.makeText(activity, "Google Sign-In failed: ID Token was null", Toast.LENGTH_SHORT).show()
            }
        } catch (e: ApiException) {
            Log.w("Evneza", "Google sign in failed: statusCode=${e.statusCode}", e)
            // Every failure is logged. A cancelled sign-in shows nothing, and any status without
            // its own branch shows its raw code.
            when (e.statusCode) {
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> {
                    // User cancelled sign-in; nothing to show
                }
                CommonStatusCodes.DEVELOPER_ERROR -> {
                    Toast.makeText(activity, "Google Sign-In Error 10: Release SHA-1 fingerprint needs to be added in Firebase Console.", Toast.LENGTH_LONG).show()
                }
                GoogleSignInStatusCodes.SIGN_IN_FAILED -> {
                    Toast.makeText(activity, "Google Sign-In Error 12500: Configuration issue. Ensure Support Email is selected in Firebase.", Toast.LENGTH_LONG).show()
                }
                CommonStatusCodes.NETWORK_ERROR -> {
                    Toast.makeText(activity, "Network Error: Please check your internet connection.", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(activity, "Google sign in error: ${e.statusCode}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
