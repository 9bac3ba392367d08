/*
 * Fetches one issue and its actions from the issue service and exposes the result as LiveData for
 * the screen to observe. loadIssueAction raises the loading flag and sends a request whose method
 * is get_issue_detail. On success it parses and posts the actions and then the issue before
 * lowering the flag. On error it only lowers the flag.
 */
package com.eltevia.railway.ui.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eltevia.core.data.Issue
import com.eltevia.core.data.IssueAction
import com.eltevia.core.util.LimCallBackAdapter
import com.eltevia.core.util.LimClient
import com.eltevia.core.util.LimContext.Companion.ISSUE_SERVICE
import org.json.JSONObject

class IssueActionViewModel : ViewModel() {
    /**
     * This must be assigned before loadIssueAction is called, or the lateinit access throws.
     */
    lateinit var activity: AppCompatActivity

    private var _loading = MutableLiveData<Boolean>().apply {
        value = false
    }
    var loading: LiveData<Boolean> = _loading

    private var _actions = MutableLiveData<ArrayList<IssueAction>>()
    var actions: LiveData<ArrayList<IssueAction>> = _actions

    private var _issue = MutableLiveData<Issue>()
    var issue: LiveData<Issue> = _issue

    fun loadIssueAction(issueId: Int) {
        // The flag is set with value, so this call has to happen on the main thread. The callbacks
        // use postValue, so they may run on any thread.
        _loading.value = true

        val body = JSONObject()
        body.put("method", "get_issue_detail")
        body.put("issue_id", issueId)

        LimClient.sendRequest(ISSUE_SERVICE, body, object :
            LimCallBackAdapter(activity) {
            override fun onSuccess(jsonResponse: JSONObject) {
                super.onSuccess(jsonResponse)

                val data = jsonResponse.getJSONArray("actions")
                val res = data.toString()
                // A TypeToken keeps the element type that erasure would drop, so Gson builds
                // IssueAction objects and not maps.
                val type = object : TypeToken<ArrayList<IssueAction>>() {}.type
                val actions: ArrayList<IssueAction> = Gson().fromJson(res, type)
                _actions.postValue(actions)

                val issue = jsonResponse.getJSONObject("issue")
                _issue.postValue(Gson().fromJson(issue.toString(), Issue::class.java))

                _loading.postValue(false)
            }

            override fun onError(code: String, message: String) {
                super.onError(code, message)
                _loading.postValue(false)
            }
        })
    }
}
