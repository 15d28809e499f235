/*
 * Bridges a WebView page to native Android code: each @JavascriptInterface method can be called
 * from page script. Those calls arrive off the main thread, so every method that touches views
 * first checks that the context is an Activity and then moves onto its UI thread with
 * runOnUiThread. If the context is not an Activity, the call does nothing. The close-icon and
 * panel methods all act on the same WebViewDialogManager instance for that Activity. Analytics
 * arrive as a JSON array string, are turned into plain Kotlin maps and lists, and are passed to
 * Cello.analytics.
 */
package com.zalsavel.cello_sdk.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.JavascriptInterface
import com.zalsavel.cello_sdk.Cello
import org.json.JSONArray
import org.json.JSONObject

/**
 * Held as a plain Context, so only the share intent works when it is not an Activity.
 */
class WebAppInterface(
    private var activity: Context,
    private val onWidgetLoaded: () -> Unit
) {

    @JavascriptInterface
    fun triggerShare(link: String, title: String, text: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TITLE, title)
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        // A null chooser title lets the system use its default title.
        val shareIntent = Intent.createChooser(sendIntent, null)
        activity.startActivity(shareIntent)
    }

    @JavascriptInterface
    fun mobileWidgetLoaded() {
        (activity as? Activity)?.let { hostActivity ->
            hostActivity.runOnUiThread {
                WebViewDialogManager.getInstance(hostActivity).closeIcon?.visibility = View.VISIBLE
                // Runs after the close icon is shown and on the UI thread, so the callback may
                // touch views.
                onWidgetLoaded()
            }
        }
    }

    @JavascriptInterface
    fun closePanel() {
        (activity as? Activity)?.let { hostActivity ->
            hostActivity.runOnUiThread {
                // Dismissal goes through the shared dialog manager rather than this object, which
                // holds no view references.
                WebViewDialogManager.getInstance(hostActivity).hideWebViewDialog()
            }
        }
    }

    @JavascriptInterface
    fun hideCloseButton() {
        (activity as? Activity)?.let { hostActivity ->
            hostActivity.runOnUiThread {
                WebViewDialogManager.getInstance(hostActivity).closeIcon?.visibility = View.GONE
            }
        }
    }

    @JavascriptInterface
    fun showCloseButton() {
        (activity as? Activity)?.let { hostActivity ->
            hostActivity.runOnUiThread {
                WebViewDialogManager.getInstance(hostActivity).closeIcon?.visibility = View.VISIBLE
            }
        }
    }

    @JavascriptInterface
    fun addAnalyticsEvents(eventsJsonString: String) {
        try {
            // A string that is not a JSON array, or any element that is not an object, throws and
            // drops the whole batch, so no events are forwarded.
            val eventsArray = JSONArray(eventsJsonString)
            val eventsList = mutableListOf<Map<String, Any>>()

            for (i in 0 until eventsArray.length()) {
                val eventObject = eventsArray.getJSONObject(i)
                // Convert JSONObject to a Map<String, Any>
                val eventMap = eventObject.toMap()
                eventsList.add(eventMap)
            }
            // If Cello.analytics is null, the parsed events are discarded without any message.
            Cello.analytics?.addAnalyticsEvents(eventsList, true)

        } catch (e: Exception) {
            println("Error: Analytic events data is missing or not in the expected format.")
            e.printStackTrace()
        }
    }

    // Helper function to convert JSONObject to a Map<String, Any>
    private fun JSONObject.toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        val keys = this.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val value = this.get(key)

            // Nesting is converted recursively, e.g. {"a":{"b":[1,{"c":2}]}} becomes a map whose
            // "a" is a map whose "b" is the list [1, {c=2}]; JSONObject.NULL values are kept as
            // that object, not as Kotlin null.
            when (value) {
                is JSONObject -> map[key] = value.toMap()
                is JSONArray -> map[key] = value.toList()
                else -> map[key] = value
            }
        }

        return map
    }

    // Helper function to convert JSONArray to a List<Any>
    private fun JSONArray.toList(): List<Any> {
        val list = mutableListOf<Any>()

        for (i in 0 until this.length()) {
            // Nested arrays and objects inside arrays recurse the same way as in toMap, so any
            // depth comes out as Kotlin collections.
            when (val value = this.get(i)) {
                is JSONObject -> list.add(value.toMap())
                is JSONArray -> list.add(value.toList())
                else -> list.add(value)
            }
        }

        return list
    }
}
