/*
 * Describes one device record for a user: an id, an OS type, an is_auth flag and optional device
 * details, each bound to its JSON key by Gson.
 */
package com.eltevia.core.data

import com.google.gson.annotations.SerializedName

/**
 * Since id has no default, Kotlin gives no no-arg constructor, so Gson fills fields without
 * running one and a missing os_type key leaves null rather than "Other".
 */
data class UserOs (
    @SerializedName("id") var id: Int,
    @SerializedName("os_type") var os_type: String = "Other",
    @SerializedName("is_auth") var is_auth: Boolean = false,
    @SerializedName("device_name") var device_name: String? = null,
    @SerializedName("device_build") var device_build: String? = null,
    @SerializedName("device_model") var device_model: String? = null,
    @SerializedName("device_product") var device_product: String? = null,
    @SerializedName("device_manufacturer") var device_manufacturer: String? = null
)
