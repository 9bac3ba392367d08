/*
 * Holds the main screen's state as LiveData and sends account requests to the permission service
 * through LimClient. The profile and info are copied from LimClient once at construction, loading
 * starts false and the device list starts empty. Both request methods build their callback adapter
 * from activity, so the screen must assign it before calling them, or the lateinit property
 * throws. signOut raises loading, then on success clears the stored session and opens
 * LoginActivity; on error it only lowers loading.
 */
package com.eltevia.railway.ui.activity

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.eltevia.core.data.Device
import com.eltevia.core.data.UserInfo
import com.eltevia.core.data.UserProfile
import com.eltevia.core.util.LimCallBackAdapter
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext.Companion.PERMISSION_SERVICE
import org.json.JSONObject

class MainViewModel : ViewModel() {

    companion object {
        var instance: MainViewModel? = null
    }

    lateinit var activity: AppCompatActivity
    var loading: LiveData<Boolean>
    var mutableLoading: MutableLiveData<Boolean> = MutableLiveData()

    private var _profile: MutableLiveData<UserProfile>
    var profile: LiveData<UserProfile>

    private var _info: MutableLiveData<UserInfo>
    var info: LiveData<UserInfo>
    var _listDevice: MutableLiveData<ArrayList<Device>>
    var listDevice: LiveData<ArrayList<Device>>

    init {

        mutableLoading.value = false
        loading = mutableLoading

        _profile = MutableLiveData()
        // Read once here; nothing in this class sets _profile or _info again, so later changes in
        // LimClient do not reach observers.
        _profile.value = LimClient.profile
        profile = _profile

        _info = MutableLiveData()
        _info.value = LimClient.info
        info = _info

        _listDevice = MutableLiveData()
        _listDevice.value = ArrayList()
        listDevice = _listDevice
    }

    fun updateFireBaseToken(token: String) {
        val params = JSONObject()
        params.put("method", "update_fire_base_token")
        params.put("token", token)

        // The callback body is empty, so success and error get only the adapter's own default
        // handling.
        LimClient.sendRequest(PERMISSION_SERVICE, params, object : LimCallBackAdapter(activity) {

        })
    }

    fun signOut() {
        // Set directly on the calling main thread, while the callbacks below use postValue, which
        // works from whichever thread they run on.
        mutableLoading.value = true

        val params = JSONObject()
        params.put("method", "logout")

        LimClient.sendRequest(PERMISSION_SERVICE, params, object : LimCallBackAdapter(activity) {
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)
                mutableLoading.postValue(false)
                LimClient.removeSessionUser()

                val myIntent = Intent(activity, LoginActivity::class.java)
                // These flags clear the back stack so LoginActivity becomes the only task root and
                // Back cannot return to the signed-in screens.
                myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(myIntent)
            }

            override fun onError(code: String, message: String) {
                super.onError(code, message)
                mutableLoading.postValue(false)
            }
        })
    }

}
