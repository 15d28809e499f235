package com.zalsavel.cello_sdk

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.zalsavel.cello_sdk.managers.TokenManager
import com.zalsavel.cello_sdk.views.FloatingActionButton
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub

const val PRODUCT_ID = "sandbox-product"
const val USER_ID = "user-42"

/** Starts the backend stand-in and a host activity, as a host app's process would have them. */
fun startHost(): Activity {
    BackendStub.start()
    return Robolectric.buildActivity(Activity::class.java).setup().get()
}

/** Runs the main looper until [condition] holds, while the SDK's background calls complete. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.nanoTime() + 20_000_000_000
    while (System.nanoTime() < deadline) {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in time")
}

fun isReady() = Cello.client()?.getConfiguration()?.has("platform") == true

/** Initializes the SDK against the stand-in and waits until it is Ready. */
fun initializeReady(activity: Activity, token: String = BackendStub.token(USER_ID, 3600)): Cello {
    Cello.initialize(activity, PRODUCT_ID, token, "sandbox", ProductUserDetails(firstName = "Ada", email = "ada@example.com"))
    waitFor(::isReady)
    return Cello.client()!!
}

/** The SDK's button on the activity's content view, if there is one. */
internal fun fab(activity: Activity): FloatingActionButton? {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<FloatingActionButton>().firstOrNull()
}

/** The page's WebView in the widget dialog shown last. */
fun widgetWebView(): WebView =
    ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.dialogWebView)!!.getChildAt(0) as WebView

/** A main-frame GET of [url], as the web engine hands it to the page's WebView client. */
fun pageRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Does the web engine's part of loading the page: the WebView client's response for its URL. */
fun loadPage(webView: WebView): String {
    val url = shadowOf(webView).lastLoadedUrl
    val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, pageRequest(url))
    return response!!.data.bufferedReader().use { it.readText() }
}

/** TokenManager's current TTL in milliseconds; it has no getter of its own. */
fun ttl(): Double? = TokenManager::class.java.getDeclaredField("tokenTTL").apply { isAccessible = true }.get(TokenManager) as Double?
