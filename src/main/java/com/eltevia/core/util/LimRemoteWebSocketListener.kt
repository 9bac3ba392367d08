/*
 * Socket listener base that keeps the Server it was opened for.
 */
package com.eltevia.core.util

import com.eltevia.core.data.Server
import okhttp3.WebSocketListener

abstract class LimRemoteWebSocketListener(server: Server) : WebSocketListener() {
    var data: Server = server;

}
