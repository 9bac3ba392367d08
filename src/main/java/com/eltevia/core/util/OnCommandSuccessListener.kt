/*
 * Callback for on_send_cmd replies, given the socket and parsed JSON.
 */
package com.eltevia.core.util

import okhttp3.WebSocket
import org.json.JSONObject

interface OnCommandSuccessListener {
    fun onCommandSuccess(webSocket: WebSocket, response: JSONObject)
}
