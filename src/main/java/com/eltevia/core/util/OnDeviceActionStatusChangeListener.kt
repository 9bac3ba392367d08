/*
 * Callback for on_railway_change messages, receiving the socket and the parsed JSON.
 */
package com.eltevia.core.util

import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject

interface OnDeviceActionStatusChangeListener {
    @Throws(JSONException::class)
    fun onActionStatusChange(webSocket: WebSocket, response: JSONObject);
}
