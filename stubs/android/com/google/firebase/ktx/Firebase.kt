// Stand-in for the Firebase Kotlin extensions' entry object (firebase-*-ktx is not served here).
package com.google.firebase.ktx

object Firebase
