/*
 * Callback for messages whose handle matches no other case, given parsed JSON.
 */
package com.eltevia.core.util

import okhttp3.WebSocket
import org.json.JSONObject

interface OnUnknownCommandListener {
    fun onData(webSocket: WebSocket, response: JSONObject)

}
