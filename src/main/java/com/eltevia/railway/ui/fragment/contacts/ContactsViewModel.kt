/*
 * Fetches contacts from the chat service and exposes them, along with a loading flag, as read-only
 * LiveData for the fragment. loadContacts raises the flag, sends a "load_contacts" request through
 * LimClient and, on success, parses the "contacts" array with Gson and posts it. Both success and
 * error post the flag back to false. activity must be set first, because the callback adapter is
 * built from it.
 */
package com.eltevia.railway.ui.fragment.contacts

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltevia.core.data.Contact
import com.eltevia.core.util.LimCallBackAdapter
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext.Companion.CHAT_SERVICE
import org.json.JSONObject

class ContactsViewModel : ViewModel() {
    lateinit var activity: AppCompatActivity
    private var _listContact = MutableLiveData<ArrayList<Contact>>()
    var listContact: LiveData<ArrayList<Contact>> = _listContact

    /**
     * Starting at false means an observer never sees a null loading value.
     */
    private var _loading: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { value = false }
    var loading: LiveData<Boolean> = _loading

    fun loadContacts(){
        // This is set directly, so loadContacts must be called on the main thread, while the
        // callbacks use postValue, which works from any thread.
        _loading.value = true
        var jsonRequest = JSONObject()
        jsonRequest.put("method", "load_contacts")

        LimClient.sendRequest(CHAT_SERVICE, jsonRequest, object : LimCallBackAdapter(activity){
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)
                var str = jsonResponse.getJSONArray("contacts").toString()
                // The TypeToken keeps the generic element type, so Gson builds Contact objects
                // rather than generic maps.
                val listType = object : TypeToken<ArrayList<Contact>>() {}.type
                var listContact = Gson().fromJson<ArrayList<Contact>>(str, listType)
                _listContact.postValue(listContact)
                _loading.postValue(false)
            }

            override fun onError(code: String, message: String) {
                super.onError(code, message)
                // On error the list is not posted, so the contacts shown before stay on screen.
                _loading.postValue(false)
            }
        })
    }
}
