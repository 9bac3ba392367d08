/*
 * Callback run when a socket receives an on_announce reply, given the parsed JSON.
 */
package com.eltevia.core.util

import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject

interface OnAnnounceSuccessListener {
    @Throws(JSONException::class)
    fun onAnnounceSuccess(webSocket: WebSocket, response: JSONObject);
}
