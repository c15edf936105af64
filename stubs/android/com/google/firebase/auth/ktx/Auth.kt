// Stand-in for firebase-auth-ktx: `Firebase.auth` (see FirebaseAuth in the folder above).
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
