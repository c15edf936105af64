// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served here).
// Only the members the app calls: it keeps the signed-in user in memory, taking the uid, email
// and name from the claims of the Google ID token it is given; signOut clears it.
package com.google.firebase.auth;

import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            // An ID token is header.payload.signature, each part base64url; the payload holds the claims.
            String[] parts = credential.idToken.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
            String uid = claims.getString("sub");
            currentUser = new FirebaseUser(uid, claims.optString("email", null), claims.optString("name", null));
            return Tasks.forResult(new AuthResult());
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed or has expired.", e));
        }
    }
}
