/*
 * Saves each new Firebase messaging token to preferences under fire_base_id.
 */
package com.eltevia.core.util

import com.google.firebase.messaging.FirebaseMessagingService

class LimMessaging : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        LimClient.put("fire_base_id", token)
    }
}
