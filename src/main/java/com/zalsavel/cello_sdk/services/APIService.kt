package com.zalsavel.cello_sdk.services

import com.zalsavel.cello_sdk.managers.Config
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Client of the backend's product API. Calls block, so callers run them off the main thread; the
 * callback gets the JSON body of a 2xx answer, or the exception for any other status or failure.
 */
internal object APIService {

    fun initializeWidget(productId: String, token: String, callback: (JSONObject?, Exception?) -> Unit) {
        request("GET", "$productId/widget-config", token, callback)
    }

    fun updateToken(productId: String, token: String, callback: (JSONObject?, Exception?) -> Unit) {
        request("POST", "$productId/token", token, callback)
    }

    private fun request(method: String, path: String, token: String, callback: (JSONObject?, Exception?) -> Unit) {
        val result = try {
            val url = URL("${Config.currentEnvironment.apiUrl}/$path")
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = method
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }

            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw IOException("Request to $url failed. Status code: $responseCode")
            }
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            callback(null, e)
            return
        }
        // Outside the try, so an exception thrown by the callback does not call it a second time.
        callback(result, null)
    }
}
