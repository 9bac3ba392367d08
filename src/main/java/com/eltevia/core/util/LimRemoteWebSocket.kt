/*
 * Keeps one OkHttp WebSocket open to each configured server of type "1" and routes incoming JSON
 * messages to listener objects by their "handle" field. init reads the server list from LimClient,
 * opens the sockets and marks the manager running, and each socket announces itself as soon as it
 * opens. Sockets remove themselves from the shared webSockets list when they close or fail. A
 * failed socket is reopened after a pause, but only while isRunning stays true. All state lives in
 * the companion object, so init must run before the send or stop methods touch webSockets.
 */
package com.eltevia.core.util

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltevia.core.data.Server
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject

class LimRemoteWebSocket {
    companion object{
        /**
         * Set by init and cleared by stopAll; onFailure checks it to decide whether to reconnect.
         */
        var isRunning = false;
        private var servers = ArrayList<Server>();
        lateinit var webSockets : ArrayList<WebSocket>
        /**
         * Each listener may stay null, and then that kind of message is silently dropped.
         */
        var onAnnounceSuccessListener: OnAnnounceSuccessListener? = null
        var onDeviceStatusChangeListener : OnDeviceStatusChangeListener? = null
        var onSensorDataListener: OnSensorDataListener? = null
        var onDeviceActionStatusChangeListener: OnDeviceActionStatusChangeListener? = null
        var onCommandSuccessListener: OnCommandSuccessListener? = null
        var onUnknownCommandListener: OnUnknownCommandListener? = null
        fun init( ){
            isRunning = true;
            val listStr = LimClient.get("servers");
            // Only a JSON array is parsed; otherwise the previous list is kept, which is empty on
            // the first run.
            if (listStr.startsWith("[")){
                val listType = object : TypeToken<ArrayList<Server>>() {}.type
                servers = Gson().fromJson(listStr, listType);
            }
            webSockets = ArrayList<WebSocket>();
            for (s in servers){
                // Servers of any other type get no socket.
                if (s.type == "1"){
                    webSockets.add(initWebSocket(s));
                }
            }
        }
        private fun initWebSocket(server: Server) : WebSocket {
            val client = OkHttpClient();
            val wsUrl = if(server.isSSL) "wss://${server.domain}:${server.wsPort}" else "ws://${server.domain}:${server.wsPort}";
            return client.newWebSocket(Request.Builder().url(wsUrl).build(),object :
                LimRemoteWebSocketListener(server) {
                @Throws(JSONException::class)
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // The announce carries os_id and the session key as auth_token; the reply
                    // comes back as on_announce or on_announce_false.
                    val msgJson = JSONObject();
                    msgJson.put("handle", "announce");
                    msgJson.put("os_id", LimClient.get("os_id"));
                    msgJson.put("auth_token", LimClient.get("session_key"));
                    LimRemoteWebSocket.sendMessage(webSocket, msgJson);
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosing(webSocket, code, reason)
                    // Answers the peer's close with the normal code 1000; unlike onFailure, no
                    // reconnect follows.
                    webSocket.close(1000, null);
                    webSockets.remove(webSocket);
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                    webSockets.remove(webSocket);
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    onMessageResponse(webSocket, text);
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?
                ) {
                    super.onFailure(webSocket, t, response)
                    webSocket.close(1000, null);
                    webSockets.remove(webSocket);
                    // wait before reconnecting to the same server
                    Thread.sleep(5000);
                    // stopAll clears this flag before cancelling, so sockets cancelled there are
                    // not reopened.
                    if (isRunning) {
                        // The new socket gets a fresh listener bound to the same server, so it
                        // retries again if it fails again.
                        webSockets.add(initWebSocket(server))
                    }
                }
            });
        }
        fun sendMessage(webSocket: WebSocket, message: JSONObject){
            webSocket.send(message.toString());
        }
        /**
         * A send error on one socket is swallowed so the remaining sockets still get the message.
         * A copy is walked: a socket that closes meanwhile removes itself from the list.
         */
        fun sendMessageAll(message: JSONObject) {
            // webSockets is lateinit, so calling this before init throws outside the try.
            webSockets.toList().forEach {
                try {
                    it.send(message.toString());
                }catch (ex: Exception){

                }
            }
        }
        fun stopAll(){
            // Cleared first so failure callbacks from the cancels below skip reconnecting.
            isRunning = false;
            // A copy is walked: each cancelled socket's failure callback removes it from the list.
            webSockets.toList().forEach{
                try {
                    it.cancel();
                }catch (e: Exception){}
            }
            // A fresh list drops any socket whose callback has not yet removed it.
            webSockets = ArrayList<WebSocket>();
        }

        private fun onMessageResponse(webSocket: WebSocket, text: String){
            try {
                val json = JSONObject(text);
                // Text that is not JSON, or has no "handle" field, throws JSONException and ends
                // in the catch below; exceptions thrown by listeners land there too.
                when(json.getString("handle")){
                    "on_announce_false" -> {
                        // no action
                    }
                    "on_announce" -> {
                        onAnnounceSuccessListener?.onAnnounceSuccess(webSocket, json);
                    }
                    "on_alarm", "on_send_data", "on_on_change", "on_get_test" -> {
                        // This listener receives the raw text, not the parsed object.
                        onSensorDataListener?.onSensorData(webSocket, text);
                    }
                    "on_status_change" -> {
                        onDeviceStatusChangeListener?.onStatusChange(webSocket, json);
                    }
                    "on_railway_change" -> {
                        onDeviceActionStatusChangeListener?.onActionStatusChange(webSocket, json);
                    }
                    "on_send_cmd" -> {
                        onCommandSuccessListener?.onCommandSuccess(webSocket, json);
                    }

                    else -> {
                        // Any handle value not matched above, including new server-side ones.
                        onUnknownCommandListener?.onData(webSocket, json);
                    }
                }

            }catch (ex: Exception){
                Log.d("WSS-ERR", text);
                ex.printStackTrace();
            }
        }


    }

}
