/*
 * Models a contact record that Gson reads from and writes to JSON.
 */
package com.eltevia.core.data

import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the JSON leave these zero or empty defaults in place.
 */
data class Contact (
        @SerializedName("id") var id: Int = 0,
        @SerializedName("specialize") var specialize: String = "",
        @SerializedName("phone") var phone: String = "",
        @SerializedName("user_photo") var userPhoto: String = "",
        @SerializedName("first_name") var firstName: String = "",
        @SerializedName("last_name") var lastName: String = ""
)
