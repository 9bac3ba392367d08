/*
 * Models a device record that Gson maps to and from JSON, with its route, customer, type,
 * location, owner and issue flag.
 */
package com.eltevia.core.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and keys missing from
 * the JSON keep their defaults. Only route_name and route_code are declared nullable, and lat and
 * lng read as 0.0 when absent.
 */
data class Device(
        @SerializedName("id") var id: Int = 0,
        @SerializedName("route_id") var route_id: Int = 0,
        @SerializedName("customer_id") var customer_id: Int = 0,
        @SerializedName("device_type_id") var device_type_id: Int = 0,
        @SerializedName("status") var status: String = "",
        @SerializedName("action_status") var action_status: String = "",
        @SerializedName("create_date") var create_date: String = "",
        @SerializedName("name") var name: String = "",
        @SerializedName("code") var code: String = "",
        @SerializedName("lat") var lat: Double = 0.0,
        @SerializedName("lng") var lng: Double = 0.0,
        @SerializedName("address") var address: String = "",


        @SerializedName("route_name") var route_name: String? = "",
        @SerializedName("route_code") var route_code: String? = "",
        @SerializedName("owner_name") var owner_name: String = "",
        @SerializedName("owner_phone") var owner_phone: String = "",
        @SerializedName("mac_add") var mac_add: String = "",
        @SerializedName("device_type_code") var device_type_code: String = "",
        @SerializedName("device_type_name") var device_type_name: String = "",
        @SerializedName("is_issue") var is_issue: Boolean = false
)
