/*
 * Sends the login request and publishes its progress and outcome as LiveData for LoginActivity to
 * observe. signIn sets loading to true, packs credentials and device details into a JSON request
 * and sends it through LimClient to PERMISSION_SERVICE. On success the session values and response
 * sections are stored with LimClient.put before LimClient and the two socket classes are
 * initialized, then loading falls and loginStatus turns true. On error only loading falls.
 * activity must be set before signIn, since the callback adapter is built from it.
 */
package com.eltevia.railway.ui.activity

import android.os.Build

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.eltevia.core.util.LimCallBackAdapter
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext.Companion.PERMISSION_SERVICE
import com.eltevia.core.util.LimMediaRemoteSocket
import com.eltevia.core.util.LimRemoteWebSocket

import org.json.JSONObject

class LoginViewModel: ViewModel() {
    lateinit var activity: AppCompatActivity
    private var _loading = MutableLiveData(false)
    /**
     * Observers get read-only LiveData views, while only this class writes the private mutable
     * ones.
     */
    var loading: LiveData<Boolean> = _loading

    private var _loginStatus = MutableLiveData(false)
    var loginStatus: LiveData<Boolean> = _loginStatus
    fun signIn(email: String, passWord: String) {
        _loading.value = true
        val params = JSONObject()
        params.put("method", "login")
        params.put("user_name", email)
        params.put("pass_word", passWord)
        // Known SDK levels from 21 to 29 map to a fixed label; any other level sends the bare
        // number, so SDK 30 gives "30".
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.LOLLIPOP -> {
                params.put("device_build", "Android 5 Lollipop")
            }
            Build.VERSION_CODES.LOLLIPOP_MR1 -> {
                params.put("device_build", "Android 5.1")
            }
            Build.VERSION_CODES.M -> {
                params.put("device_build", "Android 6 Marshmallow")
            }
            Build.VERSION_CODES.N -> {
                params.put("device_build", "Android 7 Nougat")
            }
            Build.VERSION_CODES.N_MR1 -> {
                params.put("device_build", "Android 7.1 for Developers")
            }
            Build.VERSION_CODES.O -> {
                params.put("device_build", "Android 8 Oreo")
            }
            Build.VERSION_CODES.O_MR1 -> {
                params.put("device_build", "Android 8.1")
            }
            Build.VERSION_CODES.P -> {
                params.put("device_build", "Android 9 Pie")
            }
            Build.VERSION_CODES.Q -> {
                params.put("device_build", "Android 10 X")
            }
            else -> {
                params.put("device_build", "${Build.VERSION.SDK_INT}")
            }
        }
        params.put("device_name", Build.DEVICE)
        params.put("device_model", Build.MODEL)
        params.put("device_product", Build.PRODUCT)
        params.put("device_manufacturer", Build.MANUFACTURER)
        LimClient.sendRequest(PERMISSION_SERVICE, params, object : LimCallBackAdapter(activity) {
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)
                // getString, getJSONObject and getJSONArray throw JSONException when a key is
                // missing, so every listed field must be present for the rest of onSuccess,
                // including the loginStatus update, to run; the response key infor is stored under
                // the name info.
                LimClient.put("session_key", jsonResponse.getString("session_key"))
                LimClient.put("authorization", jsonResponse.getString("authorization"))
                LimClient.put("info", jsonResponse.getJSONObject("infor").toString())
                LimClient.put("profile", jsonResponse.getJSONObject("profile").toString())
                LimClient.put("routes", jsonResponse.getJSONArray("routes").toString())
                LimClient.put("servers", jsonResponse.getJSONArray("servers").toString())
                LimClient.init()
                LimRemoteWebSocket.init()
                LimMediaRemoteSocket.init()
                // postValue queues the update onto the main thread, so it works from whatever
                // thread the callback runs on; loading is cleared before loginStatus is set.
                _loading.postValue(false)
                _loginStatus.postValue(true)

            }

            // On error loginStatus stays false, so the activity stays on the login screen and
            // touch input comes back.
            override fun onError(code: String, message: String) {
                super.onError(code, message)
                _loading.postValue(false)
            }
        })
    }
}
