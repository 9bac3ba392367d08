/*
 * Gson record of a route: id defaults to 0, code and name may be null.
 */
package com.eltevia.core.data

import com.google.gson.annotations.SerializedName

data class Route(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("code") var code: String? = "",
    @SerializedName("name") var name: String? = ""
)
