/*
 * Drives a phone-verification screen through one integer state plus a list of signed-in UserOs
 * entries, both exposed as LiveData. Each public method sets the state to 1 right away, sends one
 * request to PERMISSION_SERVICE through LimClient, and on the response posts the next state.
 * onLoadAuthPhone either yields the list (state 4) or asks for a phone (state 2).
 * getAuthPhoneVerifyCode then moves to code entry (state 3), doAuthPhone moves to the list, and
 * doLogOutOs removes one entry from it. The activity field must be assigned before any of these
 * calls.
 */
package com.eltevia.railway.ui.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltevia.core.data.UserOs
import com.eltevia.core.util.LimCallBackAdapter
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext.Companion.PERMISSION_SERVICE
import org.json.JSONObject
import java.lang.reflect.Type

class AuthPhoneViewModel : ViewModel() {

    /**
     * Each request builds a LimCallBackAdapter with this activity, so calling a method before
     * assigning it throws UninitializedPropertyAccessException.
     */
    lateinit var activity: AppCompatActivity

    //Trạng thái loading
    //1 loading gọi api list_os
    //2 loading gọi api get_auth_phone_verify_code
    //3 loading gọi xác minh mã Verify
    //4 khi có kq là danh sách os
    private var mutableLoading = MutableLiveData<Int>().apply { value = 1 }
    var loading: LiveData<Int> = mutableLoading

    //Danh sách các phần mềm user đang đăng nhập
    private var _listUserOs = MutableLiveData<ArrayList<UserOs>>()
    var listUserOs: LiveData<ArrayList<UserOs>> = _listUserOs

    fun onLoadAuthPhone() {
        // The value is set directly so the spinner shows before the request starts, while
        // responses use postValue because they may arrive off the main thread.
        mutableLoading.value = 1

        var jsonRequest = JSONObject()
        jsonRequest.put("method", "on_load_auth_phone")

        LimClient.sendRequest(PERMISSION_SERVICE, jsonRequest,
            object : LimCallBackAdapter(activity) {
                override fun onSuccess(jsonResponse: JSONObject) {
                    super.onSuccess(jsonResponse)
                    val isAuth = jsonResponse.getBoolean("is_auth")
                    // When is_auth is true, no phone step is needed and the screen goes straight
                    // to the list of signed-in OS entries.
                    if (isAuth) {

                        mutableLoading.postValue(4)

                        // An anonymous TypeToken keeps the generic element type, so Gson builds
                        // UserOs objects instead of untyped maps.
                        val listOsType : Type = object : TypeToken<java.util.ArrayList<UserOs>>() {}.type
                        _listUserOs.postValue(Gson().fromJson(jsonResponse.getJSONArray("list_user_os").toString(), listOsType))
                    } else {
                        mutableLoading.postValue(2)
                    }
                }

                override fun onError(code: String, message: String) {
                    super.onError(code, message)
                    // A failed load returns to state 1, so the screen stays in its loading look.
                    mutableLoading.postValue(1)  //Không thực hiện được chức năng
                }
            })
    }

    fun doLogOutOs(osId: Long) {
        mutableLoading.value = 1

        var jsonRequest = JSONObject()
        jsonRequest.put("method", "do_log_out_os")
        // The id is sent as an Int, and the same Int form is compared against each entry's id
        // below.
        jsonRequest.put("user_os_id", osId.toInt())

        LimClient.sendRequest(PERMISSION_SERVICE, jsonRequest,
            object : LimCallBackAdapter(activity) {
                override fun onSuccess(jsonResponse: JSONObject) {
                    super.onSuccess(jsonResponse)
                    mutableLoading.postValue(4)

                    // The current list is changed in place, for example ids [3, 7] with osId 7
                    // become [3]. A null list skips the removal.
                    _listUserOs.value?.removeIf { it.id == osId.toInt() }
                    // The same list instance is posted again so that observers get notified of the
                    // removal.
                    _listUserOs.postValue(_listUserOs.value)
                }

                override fun onError(code: String, message: String) {
                    super.onError(code, message)
                    // On error the screen returns to the list with the entries unchanged.
                    mutableLoading.postValue(4)
                }
            })
    }

    fun doAuthPhone(verifyCode: String) {
        mutableLoading.value = 1

        var jsonRequest = JSONObject()
        jsonRequest.put("method", "do_auth_phone")
        jsonRequest.put("verify_code", verifyCode)

        LimClient.sendRequest(PERMISSION_SERVICE, jsonRequest,
            object : LimCallBackAdapter(activity) {
                override fun onSuccess(jsonResponse: JSONObject) {
                    super.onSuccess(jsonResponse)
                    mutableLoading.postValue(4)

                    val listOsType: Type =
                        object : TypeToken<ArrayList<UserOs?>?>() {}.type
                    _listUserOs.postValue(
                        Gson().fromJson(
                            jsonResponse.getJSONArray("list_user_os").toString(),
                            listOsType
                        )
                    )
                }

                override fun onError(code: String, message: String) {
                    super.onError(code, message)
                    // State 3 keeps the user on code entry so another code can be tried.
                    mutableLoading.postValue(3) //Lỗi, mã Code không đúng
                }
            })
    }

    fun getAuthPhoneVerifyCode(phone: String) {
        mutableLoading.value = 1

        var jsonRequest = JSONObject()
        jsonRequest.put("method", "get_auth_phone_verify_code")
        jsonRequest.put("phone", phone)

        LimClient.sendRequest(PERMISSION_SERVICE, jsonRequest,
            object : LimCallBackAdapter(activity) {
                override fun onSuccess(jsonResponse: JSONObject) {
                    super.onSuccess(jsonResponse)
                    // State 3 means the code was sent and the screen now waits for the user to
                    // type it.
                    mutableLoading.postValue(3) //Đang chờ nhập mã VerifyCode
                }

                override fun onError(code: String, message: String) {
                    super.onError(code, message)
                    // State 2 returns to phone entry so the number can be resent.
                    mutableLoading.postValue(2) //Lỗi, Không gửi được mã về số ĐT
                }
            })
    }


}
