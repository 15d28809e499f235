/*
 * Turns field maps into AnalyticEvent objects and posts each call's events together to the batch
 * endpoint. By default each event's fields are laid over the shared attributes. The request runs
 * on an IO coroutine, so the public methods return before any network work happens. Outcomes are
 * only logged; callers get no result and nothing is retried.
 */
package com.zalsavel.cello_sdk.services

import android.util.Log
import com.zalsavel.cello_sdk.managers.Config
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class Analytics(
    private val commonAttributes: Map<String, Any>,
) {
    /**
     * Read once at construction, so an instance keeps the environment URL current when it was
     * created.
     */
    private val baseURL: String = Config.currentEnvironment.analyticsUrl

    fun addAnalyticsEvent(eventFields: Map<String, Any>) {
        // Single events always get the shared attributes merged in.
        addAnalyticsEvents(listOf(eventFields), false)
    }

    fun addAnalyticsEvents(
        eventsFields: List<Map<String, Any>>,
        skipMergeCommonAttributes: Boolean = false,
    ) {
        val events = eventsFields.map { eventFields ->
            if (skipMergeCommonAttributes) {
                AnalyticEvent(eventFields)
            } else {
                // Event fields override shared ones with the same key: shared {"a":1} plus event
                // {"a":2} gives "a":2.
                val fullEventFields = commonAttributes.toMutableMap().apply {
                    putAll(eventFields)
                }
                AnalyticEvent(fullEventFields)
            }
        }

        sendEvents(events)
    }

    private fun sendEvents(events: List<AnalyticEvent>) {
        // Built on the caller's thread, outside the try below, so a malformed base URL throws to
        // the caller.
        val url = URL("$baseURL/batch")

        // Post the batch on a background coroutine
        GlobalScope.launch(Dispatchers.IO) {
            // Any failure inside the coroutine is logged and dropped.
            try {
                val connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    doOutput = true
                }

                val jsonBody = JSONObject().apply {
                    put("batch", JSONArray(events.map { it.toJSONObject() }))
                }

                // The body must be written before responseCode is read, because reading the code
                // completes the request.
                connection.outputStream.use { os ->
                    val input = jsonBody.toString().toByteArray()
                    os.write(input)
                }

                val responseCode = connection.responseCode
                // Any 2xx status counts as success.
                if (responseCode in 200..299) {
                    Log.d("Analytics", "Analytic events sent successfully. Count: ${events.size}")
                } else if (responseCode == 413) { // HTTP 413 Payload Too Large
                    Log.e("Analytics", "Request entity too large")
                } else {
                    Log.e("Analytics", "Error sending analytic events. Status code: ${connection.responseCode}")
                }
            } catch (e: Exception) {
                Log.e("Analytics", "Error sending analytic events: ${e.message}")
            }
        }
    }
}
