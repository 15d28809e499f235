/*
 * Wraps a field map as one analytics event and turns it into a JSONObject, filling in an id and a
 * UTC timestamp only when the caller left them out.
 */
package com.zalsavel.cello_sdk.services

import com.zalsavel.cello_sdk.CelloSDKVersion
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

data class AnalyticEvent(private val fields: Map<String, Any>) {
    /**
     * Built once at construction, so each event keeps the same generated id and timestamp across
     * repeated toJSONObject calls.
     */
    private val updatedFields: Map<String, Any> = fields.toMutableMap().apply {
        if (!this.containsKey("id")) {
            this["id"] = UUID.randomUUID().toString()
        }
        if (!this.containsKey("timestamp")) {
            this["timestamp"] = getISO8601Timestamp()
        }
        // Set unconditionally, so any caller-supplied platform entry is replaced.
        this["platform"] = mapOf("name" to "android", "version" to CelloSDKVersion.VERSION)
    }

    fun toJSONObject(): JSONObject {
        // Only top-level Map and List values are converted to JSONObject and JSONArray here; other
        // values pass through unchanged.
        val jsonFields = updatedFields.mapValues { (_, value) ->
            when (value) {
                is Map<*, *> -> JSONObject(value)
                is List<*> -> JSONArray(value)
                else -> value
            }
        }
        return JSONObject(jsonFields)
    }

    private fun getISO8601Timestamp(): String {
        val sdf = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US
        )
        // The pattern ends in a literal Z, so the zone must be UTC for that suffix to hold.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
