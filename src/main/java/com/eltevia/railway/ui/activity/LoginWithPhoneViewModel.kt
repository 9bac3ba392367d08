/*
 * Sends the two phone-login requests to PERMISSION_SERVICE through LimClient and reports progress
 * through two LiveData values. getVerifyCode asks for a code, and doLogin sends the code with
 * device details and stores the session data that comes back. Each call sets loading to true first
 * and posts false when its callback ends.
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

class LoginWithPhoneViewModel : ViewModel() {

    /**
     * Must be set before either request runs, because it is passed to each LimCallBackAdapter.
     */
    lateinit var activity: AppCompatActivity

    /**
     * Private mutable holders sit behind read-only LiveData views, so only this class changes
     * loading and stage.
     */
    private var _loading = MutableLiveData(false)
    var loading: LiveData<Boolean> = _loading

    private var _stage = MutableLiveData<Int>()
    var stage: LiveData<Int> = _stage

    fun getVerifyCode(phone: String) {
        // .value is set directly because the call comes from a click on the main thread; the
        // callbacks use postValue, which works from any thread.
        _loading.value = true
        val body = JSONObject()
        body.put("method", "login_with_phone")
        body.put("phone", phone)
        LimClient.sendRequest(PERMISSION_SERVICE, body, object : LimCallBackAdapter(activity) {
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)
                _stage.postValue(2)
                _loading.postValue(false)
            }

            override fun onError(code: String, message: String) {
                super.onError(code, message)
                // A failed code request sends the user back to phone entry.
                _stage.postValue(1)
                _loading.postValue(false)
            }
        })
    }

    fun doLogin(phone: String, verifyCode: String) {
        _loading.value = true
        val body = JSONObject()
        body.put("method", "do_login_with_phone")
        body.put("phone", phone)
        body.put("verify_code", verifyCode)
        // Each named version maps to a fixed label; any other SDK level, older or newer, is sent
        // as its number, so API 30 becomes "30".
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.LOLLIPOP -> body.put("device_build", "Android 5 Lollipop")
            Build.VERSION_CODES.LOLLIPOP_MR1 -> body.put("device_build", "Android 5.1")
            Build.VERSION_CODES.M -> body.put("device_build", "Android 6 Marshmallow")
            Build.VERSION_CODES.N -> body.put("device_build", "Android 7 Nougat")
            Build.VERSION_CODES.N_MR1 -> body.put("device_build", "Android 7.1 for Developers")
            Build.VERSION_CODES.O -> body.put("device_build", "Android 8 Oreo")
            Build.VERSION_CODES.O_MR1 -> body.put("device_build", "Android 8.1")
            Build.VERSION_CODES.P -> body.put("device_build", "Android 9 Pie")
            Build.VERSION_CODES.Q -> body.put("device_build", "Android 10 X")
            else -> body.put("device_build", Build.VERSION.SDK_INT.toString())
        }
        body.put("device_name", Build.DEVICE)
        body.put("device_model", Build.MODEL)
        body.put("device_product", Build.PRODUCT)
        body.put("device_manufacturer", Build.MANUFACTURER)
        LimClient.sendRequest(PERMISSION_SERVICE, body, object : LimCallBackAdapter(activity) {
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)
                // org.json's getters throw if a key is missing, so all six keys must be present
                // for stage 3 to be posted; the response's "infor" object is stored under "info".
                LimClient.put("session_key", jsonResponse.getString("session_key"))
                LimClient.put("authorization", jsonResponse.getString("authorization"))
                LimClient.put("info", jsonResponse.getJSONObject("infor").toString())
                LimClient.put("profile", jsonResponse.getJSONObject("profile").toString())
                LimClient.put("routes", jsonResponse.getJSONArray("routes").toString())
                LimClient.put("servers", jsonResponse.getJSONArray("servers").toString())
                // The three init calls come after the puts, so they run only once the session
                // values are stored.
                LimClient.init()
                LimRemoteWebSocket.init()
                LimMediaRemoteSocket.init()
                _stage.postValue(3)
                _loading.postValue(false)
            }

            override fun onError(code: String, message: String) {
                super.onError(code, message)
                // A failed login keeps the code step on screen so the code can be typed again.
                _stage.postValue(2)
                _loading.postValue(false)
            }
        })
    }
}
