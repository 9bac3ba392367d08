/*
 * Describes a server's connection settings, read from JSON by Gson.
 */
package com.eltevia.core.data

import com.google.gson.annotations.SerializedName

/**
 * Only id must be given when constructing in Kotlin. The JSON key "wss_port" fills wsPort, both
 * ports and the texts default to null, and isSSL defaults to false.
 */
data class Server(
    @SerializedName("id") var id: Int,
    @SerializedName("api_port") var apiPort: Int? = null,
    @SerializedName("wss_port") var wsPort: Int? = null,
    @SerializedName("is_ssl") var isSSL: Boolean = false,
    @SerializedName("domain") var domain: String? = null,
    @SerializedName("type") var type: String? = null
)
