/*
 * Fetches the current user's issues from the issue service and exposes them, with a loading flag,
 * as LiveData. loadIssue sets loading to true and sends a get_user_issue request. On success it
 * parses the "issues" array with Gson, posts the list, and clears loading. On error only loading
 * is cleared, so the previously posted list stays.
 */
package com.eltevia.railway.ui.fragment.issue

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltevia.core.data.Issue
import com.eltevia.core.util.LimCallBackAdapter
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext.Companion.ISSUE_SERVICE

import org.json.JSONObject

class IssueViewModel : ViewModel() {
    /**
     * This is set by the fragment and read in loadIssue, so calling loadIssue first throws the
     * lateinit error.
     */
    lateinit var activity:AppCompatActivity
    private var _issues: MutableLiveData<ArrayList<Issue>> = MutableLiveData()
    /**
     * It starts false, so observers see no overlay before the first load.
     */
    private var _loading = MutableLiveData<Boolean>().apply {
        value = false
    }
    var loading: LiveData<Boolean> = _loading
    var issues :LiveData<ArrayList<Issue>> = _issues

    fun loadIssue(){
        // setValue runs on the calling main thread, so the overlay is up before the request
        // leaves. The callbacks use postValue, which works from any thread.
        _loading.value = true
        val params = JSONObject()
        params.put("method","get_user_issue")
        LimClient.sendRequest(ISSUE_SERVICE,params,object : LimCallBackAdapter(activity){
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)
                val issuesStr = jsonResponse.getJSONArray("issues").toString()
                // The TypeToken keeps the generic type ArrayList<Issue> at runtime, so Gson builds
                // Issue objects.
                val listType = object : TypeToken<ArrayList<Issue>>() {}.type
                val data :ArrayList<Issue> = Gson().fromJson(issuesStr,listType)
                _issues.postValue(data)
                _loading.postValue(false)
            }

            override fun onError(code: String, message: String) {
                super.onError(code, message)
                _loading.postValue(false)
            }

        })

    }

}
