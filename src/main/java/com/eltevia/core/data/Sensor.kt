/*
 * Gson maps one sensor from snake_case JSON keys onto camelCase properties, such as
 * "m_type_group_order" onto mTypeGroupOrder, keeping a reading, its alarm bounds, its measurement
 * type and display text.
 */
package com.eltevia.core.data

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor. Gson can build
 * through it, and any key missing from the JSON then keeps its default: 0 for ids and orders, 0.0
 * for value and both alarm bounds, and an empty string for texts.
 */
data class Sensor(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("device_id") var deviceId: Int = 0,
    @SerializedName("device_pro_id") var deviceProId: Int = 0,
    @SerializedName("code") var code: String = "",
    @SerializedName("name") var name: String = "",
    @SerializedName("value") var value: Double = 0.0,
    @SerializedName("symbol") var symbol: String = "",
    @SerializedName("m_type_name") var mTypeName: String = "",
    @SerializedName("min_alarm") var minAlarm: Double = 0.0,
    @SerializedName("max_alarm") var maxAlarm: Double = 0.0,
    @SerializedName("m_type_id") var mTypeId: Int = 0,
    @SerializedName("m_type_group_id") var mTypeGroupId: Int = 0,
    @SerializedName("m_type_type") var mTypeType: String = "",
    @SerializedName("m_type_order") var mTypeOrder: Int = 0,
    @SerializedName("m_type_group_order") var mTypeGroupOrder: Int = 0,
    @SerializedName("order") var order: Int = 0,
    @SerializedName("m_type_code") var mTypeCode: String = "",
    @SerializedName("type") var type: String = "",
    @SerializedName("display_value") var displayValue: String = "",
    @SerializedName("display_status") var displayStatus: String = "",
)
