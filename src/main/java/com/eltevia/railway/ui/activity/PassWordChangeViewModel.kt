/*
 * Sends the two password-reset requests to PERMISSION_SERVICE through LimClient and reports the
 * results as LiveData for PassWordChangeActivity. Each call first sets loading to true, then posts
 * a new stage and loading false from its success or error callback. The activity property must be
 * assigned before either method runs, because it is passed to each LimCallBackAdapter.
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

class PassWordChangeViewModel: ViewModel() {

    /**
     * Starts false so the overlay is hidden before any request.
     */
    private var _loading: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Read-only view of _loading; only this class changes the value.
     */
    var loading: LiveData<Boolean> = _loading

    /**
     * Created with no value, so observers get nothing until a callback posts 1, 2 or 3.
     */
    private var _stage: MutableLiveData<Int> = MutableLiveData()
    var stage: LiveData<Int> = _stage


    /**
     * Accessing it before assignment throws, so the activity sets it in initViewModel.
     */
    lateinit var activity: AppCompatActivity

    fun getVerifyCode(phone: String) {
        // value is set synchronously, so these methods must be called on the main thread, as the
        // click handlers do.
        _loading.value = true
        val request = JSONObject()
        request.put("method", "get_verify_code")
        request.put("phone", phone)
        LimClient.sendRequest(PERMISSION_SERVICE, request, object : LimCallBackAdapter(activity) {
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)
                // postValue is used because it is safe from any thread the callback may run on.
                _stage.postValue(2)
                _loading.postValue(false)
            }

            override fun onError(code: String, message: String) {
                super.onError(code, message)
                // Posting 1 keeps or returns the user on the phone entry screen.
                _stage.postValue(1)
                _loading.postValue(false)
            }
        })
    }

    fun doChangePassword(newPassWord: String, phone: String, verifyCode: String) {
        _loading.value = true
        val request = JSONObject()
        request.put("method", "do_change_pass_word")
        request.put("phone", phone)
        request.put("verify_code", verifyCode)
        request.put("new_password", newPassWord)
        LimClient.sendRequest(PERMISSION_SERVICE, request, object : LimCallBackAdapter(activity) {
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)
                // On success the stored session user is removed before stage 3 closes the screen.
                LimClient.removeSessionUser()
                _stage.postValue(3)
                _loading.postValue(false)
            }

            override fun onError(code: String, message: String) {
                super.onError(code, message)
                // Posting 2 keeps the code and password fields visible, so the user can fix them
                // and retry.
                _stage.postValue(2)
                _loading.postValue(false)
            }
        })
    }
}
