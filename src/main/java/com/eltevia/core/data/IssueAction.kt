/*
 * Holds one issue action record that Gson deserializes, binding each property to the JSON key
 * given in its @SerializedName annotation.
 */
package com.eltevia.core.data

import com.google.gson.annotations.SerializedName

data class IssueAction(
    @SerializedName("action_id") var id: Int = 0,
    @SerializedName("create_date") var createDate: String? = "",
    @SerializedName("last_action_type") var lastActionType: String = "",
    @SerializedName("user_id") var userId: Int = 0,
    @SerializedName("type") var type: String = "",
    @SerializedName("new_issue_status") var newIssueStatus: String = "",
    @SerializedName("old_issue_status") var oldIssueStatus: String = "",
    @SerializedName("user_photo") var userPhoto: String = "",
    @SerializedName("comment") var comment: String = "",
    @SerializedName("full_name") var fullName: String = "",
)
