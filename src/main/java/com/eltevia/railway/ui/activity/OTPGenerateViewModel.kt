/*
 * Requests a one-time code from the permission service through LimClient. On success the otp_code
 * string is posted to otpCode; any error posts false to isAuth, and the screen closes on that
 * value. The screen must set activity before calling onGenerateOTP.
 */
package com.eltevia.railway.ui.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.eltevia.core.util.LimCallBackAdapter
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext.Companion.PERMISSION_SERVICE
import org.json.JSONObject

class OTPGenerateViewModel : ViewModel() {
    lateinit var activity: AppCompatActivity
    private var _isAuth: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    var isAuth: LiveData<Boolean> = _isAuth

    private var _otpCode: MutableLiveData<String> = MutableLiveData<String>()
    var otpCode : LiveData<String> = _otpCode

    /**
     * Method to generate OTP
     */
    fun onGenerateOTP() {
        val params = JSONObject()
        params.put("method", "on_generate_otp")

        LimClient.sendRequest(PERMISSION_SERVICE, params, object : LimCallBackAdapter(activity) {
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)
                // getString throws JSONException when otp_code is missing or null.
                val otp = jsonResponse.getString("otp_code")
                _otpCode.postValue(otp)
            }

            override fun onError(code: String, message: String) {
                super.onError(code, message)
                _isAuth.postValue(false)
            }
        })
    }
}
