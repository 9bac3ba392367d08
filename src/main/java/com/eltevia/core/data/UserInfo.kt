/*
 * Carries a user's first name, last name and email, bound to snake_case JSON keys through Gson.
 */
package com.eltevia.core.data

import com.google.gson.annotations.SerializedName

data class UserInfo (
    @SerializedName("first_name") var firstName: String  = "",
    @SerializedName("last_name") var lastName: String  = "",
    @SerializedName("email") var email: String  = ""
)
