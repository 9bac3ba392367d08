// Stand-in for Firebase's instance id result (see FirebaseInstanceId).
package com.google.firebase.iid

interface InstanceIdResult {
    val id: String
    val token: String
}
