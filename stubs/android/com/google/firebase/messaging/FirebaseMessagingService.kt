// Stand-in for Firebase Cloud Messaging's service: its servers and its Gradle manifest merge can't
// be had here. A plain Android service whose onNewToken the app overrides; nothing delivers pushes.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
