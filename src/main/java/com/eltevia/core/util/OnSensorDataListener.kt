/*
 * Callback for alarm, send-data, on-change and test messages, given raw text.
 */
package com.eltevia.core.util

import okhttp3.WebSocket

interface OnSensorDataListener {
    fun onSensorData(webSocket: WebSocket, data: String);
}
