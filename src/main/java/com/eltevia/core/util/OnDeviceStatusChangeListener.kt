/*
 * Callback for on_status_change messages, receiving the socket and the parsed JSON.
 */
package com.eltevia.core.util

import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject

interface OnDeviceStatusChangeListener {
    @Throws(JSONException::class)
    fun onStatusChange(webSocket: WebSocket, response: JSONObject);
}
