/*
 * Holds one issue record that Gson builds from JSON, with each property bound to the snake_case
 * key named in its @SerializedName annotation. This lets the Kotlin property names differ from the
 * key names.
 */
package com.eltevia.core.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. When Gson
 * uses it, keys missing from the JSON keep these defaults.
 */
data class Issue(
    @SerializedName("issue_id") var id: Int = 0,
    @SerializedName("user_id") var user_id: Int = 0,
    @SerializedName("code") var code: String = "",
    @SerializedName("content") var content: String = "",
    @SerializedName("create_date") var create_date: String = "",
    @SerializedName("is_read") var is_read: Boolean = false,
    @SerializedName("issue_status") var issue_status: String = "",
    @SerializedName("last_action_id") var lastActionId: Int = 0,
    @SerializedName("last_action_date") var last_action_date: String = "",
    @SerializedName("last_action_type") var last_action_type: String = "",
    @SerializedName("device_name") var device_name: String = "",
    @SerializedName("route_name") var route_name: String  = "",
    @SerializedName("route_code") var route_code: String  = "",
    @SerializedName("department_name") var department_name: String  = "",
    @SerializedName("department_id") var departmentId: Int  = 0,
    @SerializedName("user_photo") var user_photo: String = ""
)
