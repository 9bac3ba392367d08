/*
 * Holds a user's profile as JSON data: a required id plus nullable department, customer, contact,
 * photo and biography fields, each mapped by Gson to its snake_case key.
 */
package com.eltevia.core.data

import com.google.gson.annotations.SerializedName

/**
 * With no default for id, Gson sets fields directly; absent or null keys leave a field null, and
 * dates and photos stay plain unparsed strings.
 */
data class UserProfile (
    @SerializedName("id")
    var id: Int,
    @SerializedName("department_id")
    var departmentId: Int? = null,
    @SerializedName("customer_id")
    var customerId: Int? = null,
    @SerializedName("id_no")
    var idNo: String? = null,
    @SerializedName("sex")
    var sex: String? = null,
    @SerializedName("phone")
    var phone: String? = null,
    @SerializedName("birth_day")
    var birthDay: String? = null,
    @SerializedName("user_photo")
    var userPhoto: String? = null,
    @SerializedName("cover_photo")
    var coverPhoto: String? = null,
    @SerializedName("address")
    var address: String? = null,
    @SerializedName("home_town")
    var homeTown: String? = null,
    @SerializedName("position")
    var position: String? = null,
    @SerializedName("bio")
    var bio: String? = null,
    @SerializedName("education")
    var education: String? = null,
    @SerializedName("specialize")
    var specialize: String? = null
)
