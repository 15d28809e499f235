package com.zalsavel.cello_sdk.managers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.zalsavel.cello_sdk.Cello
import com.zalsavel.cello_sdk.R

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.URL

import kotlin.math.max

import org.json.JSONObject

/**
 * Manages a WebView dialog for displaying web content and handling related interactions.
 */
@SuppressLint("StaticFieldLeak")
internal class WebViewDialogManager(context: Activity) {

    companion object {

        @Volatile
        private var instance: WeakReference<WebViewDialogManager>? = null
        private val LOCK = Any()

        /**
         * Retrieves the singleton instance of the [WebViewDialogManager].
         * Ensures thread-safe initialization with double-checked locking.
         * @return The singleton instance of [WebViewDialogManager].
         */
        fun getInstance(activity: Activity): WebViewDialogManager {
            // First check without synchronization for performance
            val currentInstance = instance?.get()
            val currentActivity = currentInstance?.activity?.get()
            
            // The cached manager is reused only while it is still bound to this same activity. A
            // hidden manager has a cleared activity reference, so it always fails this check and
            // is replaced.
            if (currentInstance != null && currentActivity == activity) {
                return currentInstance
            }
            
            // Need to create or update - use synchronization
            return synchronized(LOCK) {
                // Check again inside synchronized block
                val synchronizedInstance = instance?.get()
                val synchronizedActivity = synchronizedInstance?.activity?.get()
                
                if (synchronizedInstance != null && synchronizedActivity == activity) {
                    synchronizedInstance
                } else {
                    // Clear old instance if exists
                    synchronizedInstance?.destroy()
                    instance?.clear()
                    
                    // Create new instance with the current activity
                    WebViewDialogManager(activity).also {
                        // Holding the manager only weakly lets it be collected once no caller
                        // keeps it.
                        instance = WeakReference(it)
                    }
                }
            }
        }

        /**
         * Destroys the singleton instance of [WebViewDialogManager].
         * Ensures clean shutdown and resource cleanup.
         */
        fun destroy() {
            // Teardown runs under the same lock as creation, so it cannot race with getInstance().
            synchronized(LOCK) {
                instance?.get()?.let {
                    it.destroy()
                }
                instance?.clear()
                instance = null
            }
        }
    }

    // UI components
    private var dialog: Dialog? = null
    private var dialogView: View? = null
    private var progressBar: ProgressBar? = null
    private var webViewContainer: WebView? = null
    internal var closeIcon: ImageView? = null
    private var webView: WebView? = null

    // Context and configuration
    private val activity = WeakReference(context)
    private var showFullWidget: Boolean = false
    private var hasAnimated = false
    /**
     * The URL is read once here, and shouldInterceptRequest compares requests against this exact
     * string.
     */
    private var url = Config.currentEnvironment.webUrl

    // Store pending language and theme commands
    private var pendingLanguageCommand: Pair<WebCommand.ChangeLanguage, ((JSONObject?, Exception?) -> Unit)?>? =
        null
    private var pendingThemeModeCommand: Pair<WebCommand.SetThemeMode, ((JSONObject?, Exception?) -> Unit)?>? =
        null

    /**
     * Any failure here is only logged and leaves the view fields null. Every later use is
     * null-safe.
     */
    init {
        try {
            // Initialize the dialog instance
            dialog = Dialog(context, R.style.CustomDialog)
            dialogView =
                LayoutInflater.from(context).inflate(R.layout.webview_dialog, null)

            // Initialize UI components from the dialog view
            progressBar = dialogView?.findViewById(R.id.progressBar)
            webViewContainer = dialogView?.findViewById(R.id.dialogWebView)
            closeIcon = dialogView?.findViewById(R.id.closeDialogIcon)

            // Check if full-width widget is enabled
            Cello.client()?.getConfiguration()?.get("nativeSDKConfig")?.let { config ->
                val nativeSDKConfig = config as? JSONObject
                // The full-widget flag defaults to false when nativeSDKConfig is missing or not a
                // JSONObject.
                showFullWidget = nativeSDKConfig?.optBoolean("showFullWidget", false) ?: false
            }

            // Change ProgressBar color to FAB color
            Cello.client()?.getFabColors()?.first?.let { fabColor ->
                progressBar?.indeterminateTintList = ColorStateList.valueOf(fabColor)
            }

            // Adjust the close icon margins
            updateCloseIconMargin()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Adjusts the position and size of the close or back icon based on the widget type.
    private fun updateCloseIconMargin() {
        try {
            // The full widget shows a close icon anchored to the end, and the other mode shows a
            // back icon anchored to the start. Both need a live activity for their dimensions.
            if (showFullWidget) {
                with(closeIcon) {
                    this?.setImageResource(R.drawable.circle_with_close_icon_full_widget)
                    this?.setPadding(0, 0, 0, 0)
                    (this?.layoutParams as? RelativeLayout.LayoutParams)?.let { params ->
                        activity.get()?.resources?.let { res ->
                            params.width = res.getDimensionPixelSize(R.dimen.close_icon_size)
                            params.height = res.getDimensionPixelSize(R.dimen.close_icon_size)
                            params.topMargin =
                                res.getDimensionPixelSize(R.dimen.close_icon_margin_top)
                            params.rightMargin =
                                res.getDimensionPixelSize(R.dimen.close_icon_margin_right)
                            params.addRule(RelativeLayout.ALIGN_PARENT_END)
                        }
                        this?.layoutParams = params
                    }
                }
            } else {
                with(closeIcon) {
                    (this?.layoutParams as? RelativeLayout.LayoutParams)?.let { params ->
                        activity.get()?.resources?.let { res ->
                            params.width = res.getDimensionPixelSize(R.dimen.back_icon_size)
                            params.height = res.getDimensionPixelSize(R.dimen.back_icon_size)
                            params.topMargin =
                                res.getDimensionPixelSize(R.dimen.back_icon_margin_top)
                            params.leftMargin =
                                res.getDimensionPixelSize(R.dimen.back_icon_margin_left)
                            params.addRule(RelativeLayout.ALIGN_PARENT_START)
                        }
                        this?.layoutParams = params
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Checks if the associated Activity is valid and not finishing or destroyed.
    private fun isActivityValid(): Boolean {
        val currentActivity = activity.get()
        return currentActivity != null && !currentActivity.isFinishing && !currentActivity.isDestroyed
    }

    // Sets up the WebView with the provided URL, configurations, and event listeners.
    private fun setupWebView(url: String) {
        try {
            // Only set up if not already initialized
            if (webView == null && isActivityValid()) {
                val activity = getActivity() ?: return
                val newWebView = WebView(activity).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Settings, the JS bridge and the client are attached before loadUrl so the
                    // first page load already sees them. alpha 0 keeps the page hidden until the
                    // bridge callback reveals it.
                    setupWebViewSettings(this)
                    setupJavascriptInterface(this)
                    // Clear any existing cache
                    clearCache(true)
                    webViewClient = createCustomWebViewClient()
                    // Start with WebView invisible
                    alpha = 0f
                    loadUrl(url)
                }

                // Assign the newly created instance
                webView = newWebView
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Configures the settings for the WebView, enabling JavaScript, DOM storage, and other features.
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebViewSettings(webView: WebView) {
        try {
            webView.settings.apply {
                // Enable JavaScript
                javaScriptEnabled = true

                // DOM Storage
                domStorageEnabled = true

                // Database
                databaseEnabled = true

                // Geolocation
                setGeolocationEnabled(true)

                // Zoom settings
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = true

                // Viewport, encoding and content loading
                useWideViewPort = true
                loadWithOverviewMode = true
                defaultTextEncodingName = "utf-8"
                // Compatibility mode lets some HTTP subresources load on an HTTPS page.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                loadsImagesAutomatically = true
                javaScriptCanOpenWindowsAutomatically = true
            }

            // Enable remote debugging for debuggable builds of the host app
            val isDebuggable =
                (webView.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            if (isDebuggable) {
                // This switch is process-wide and applies to every WebView in the host app, not
                // just this one.
                WebView.setWebContentsDebuggingEnabled(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Adds a JavaScript interface to the WebView to allow communication between native code and JavaScript.
    private fun setupJavascriptInterface(webView: WebView) {
        try {
            // The bridge name "Android" must match the name passed to removeJavascriptInterface in
            // cleanupWebView().
            activity.get()?.let { activityContext ->
                webView.addJavascriptInterface(
                    WebAppInterface(
                        activityContext
                    ) {
                        animateWebViewVisibility()
                        // The widget can take commands now, so those sent before it existed are
                        // sent once.
                        pendingLanguageCommand?.let { (command, onCompleted) -> evaluateJavaScript(command.toScript(), onCompleted) }
                        pendingThemeModeCommand?.let { (command, onCompleted) -> evaluateJavaScript(command.toScript(), onCompleted) }
                        pendingLanguageCommand = null
                        pendingThemeModeCommand = null
                    },
                    "Android"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Animates the visibility of the WebView while hiding the progress bar.
    private fun animateWebViewVisibility() {
        try {
            // hasAnimated is reset on every hide, so a rebuilt WebView fades in again.
            if (hasAnimated) return

            // postDelayed moves the reveal onto the view's thread and waits 300 ms first. The
            // native close icon is visible only while the page is loading.
            webView?.postDelayed({
                try {
                    webView?.alpha = 1f
                    closeIcon?.visibility = View.GONE
                    webView?.animate()?.alpha(1f)?.setDuration(300)
                        ?.setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                progressBar?.visibility = View.GONE
                                hasAnimated = true
                            }
                        })
                } catch (e: Exception) {
                    e.printStackTrace()
                    progressBar?.visibility = View.GONE
                    closeIcon?.visibility = View.GONE
                    hasAnimated = true
                }
            }, 300)
        } catch (e: Exception) {
            e.printStackTrace()
            // Even on failure, the spinner and icon are hidden so the dialog never stays stuck in
            // its loading state.
            progressBar?.visibility = View.GONE
            closeIcon?.visibility = View.GONE
            hasAnimated = true
        }
    }

    // Loads a Base64-encoded font from the assets folder.
    private fun loadBase64Font(context: Context, path: String): String {
        return try {
            // The asset holds Base64 text. On read failure an empty string is still embedded into
            // the font style block.
            context.assets.open(path).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    // Creates a custom WebViewClient that injects configuration and styles into the HTML response.
    private fun createCustomWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Only the exact top-level page URL captured at construction is rewritten. Every
                // other resource loads unchanged. This callback runs off the UI thread, so the
                // blocking fetch below does not stall the UI.
                if (request?.url.toString() == url) {
                    try {
                        // Append configuration to the script
                        val configurationAsString = Cello.client()?.getConfiguration()?.let {
                            // The client configuration is copied through its string form, so
                            // adding language and themeMode here never changes the client's own
                            // object.
                            val updatedConfig = JSONObject(it.toString())
                            Cello.client()?.currentLanguage?.let { language ->
                                updatedConfig.put("language", language)
                            }
                            Cello.client()?.currentThemeMode?.let { themeMode ->
                                updatedConfig.put("themeMode", themeMode)
                            }
                            updatedConfig
                        }.toString()

                        // Open connection and fetch HTML
                        val urlConnection = URL(url).openConnection()
                        val inputStream = urlConnection.getInputStream()
                        val html = BufferedReader(InputStreamReader(inputStream)).use { it.readText() }

                        // Without a live activity, the page loads through the normal path without
                        // injected fonts or config.
                        val context = activity.get() ?: return super.shouldInterceptRequest(
                            view,
                            request
                        )
                        val robotoMediumBase64 = loadBase64Font(
                            context,
                            "fonts/Roboto-Medium.txt"
                        )
                        val robotoRegularBase64 = loadBase64Font(
                            context,
                            "fonts/Roboto-Regular.txt"
                        )

                        // CSS font faces for the embedded Roboto fonts
                        val fontStyles =
                            "<style>@font-face {font-family: 'Roboto';font-style: normal;font-weight: 400;" +
                                "src: url('data:font/truetype;charset=utf-8;base64,$robotoRegularBase64') format('truetype');}" +
                                "@font-face {font-family: 'Roboto';font-style: normal;font-weight: 500;" +
                                "src: url('data:font/truetype;charset=utf-8;base64,$robotoMediumBase64') format('truetype');}</style>"

                        val customConfigScript =
                            "<script>window.celloMobileConfig = $configurationAsString;</script>"
                        // This matches only the literal, case-sensitive "<head>" tag and replaces
                        // every occurrence. A head tag with attributes gets no fonts or config.
                        val modifiedHtml = html.replace(
                            "<head>",
                            "<head>$fontStyles$customConfigScript",
                            false
                        )

                        // Kotlin's toByteArray() encodes as UTF-8, which matches the charset
                        // declared here.
                        return WebResourceResponse(
                            "text/html",
                            "UTF-8",
                            ByteArrayInputStream(modifiedHtml.toByteArray())
                        )
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Handles external URL loading
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Any navigation the page starts is sent to an external app, and true keeps the
                // WebView on the widget page. False is returned only when the request or its URL
                // is null.
                request?.url?.let { url ->
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    activity.get()?.let { activityContext ->
                        try {
                            activityContext.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    return true
                }
                return false
            }
        }
    }

    /**
     * Displays the WebView dialog.
     */
    fun showWebViewDialog() {
        try {
            if (!isActivityValid()) return

            // Only show progress bar and setup if webView is not already initialized
            if (webView == null) {
                // The spinner is shown only while a new WebView is loading. A reused WebView is
                // shown immediately.
                progressBar?.visibility = View.VISIBLE
                setupWebView(url)
            } else {
                webView?.apply {
                    visibility = View.VISIBLE
                    alpha = 1f
                    onResume()
                    requestFocus()
                }
                progressBar?.visibility = View.GONE
            }

            // Add webView to container only if it's not already added
            if (webView?.parent == null) {
                webViewContainer?.addView(webView)
            }

            // Add click listener to close icon
            closeIcon?.setOnClickListener {
                hideWebViewDialog()
            }

            // Use the reusable method
            setupAndShowDialog()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the WebView dialog and releases its resources.
     */
    fun hideWebViewDialog() {
        try {
            // Only a showing dialog is torn down. The WebView is destroyed before dismiss, and
            // cleanupResources() then drops every view and the activity reference.
            if (dialog?.isShowing == true) {
                hasAnimated = false
                cleanupWebView()
                dialog?.dismiss()
                cleanupResources(clearDialog = true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     *
     * Sends a command to the WebView with a callback and fails gracefully if WebView isn't ready.
     *
     * This method allows sending commands to the WebView and receiving a response via a callback.
     * It is primarily used to handle multiple actions like changing languages or setting theme modes.
     *
     * @param command The command to be executed, defined as a type from the `WebCommand` sealed class.
     * @param onCompleted Optional callback to handle the response or errors when the command is executed.
     */
    fun executeCommand(
        command: WebCommand,
        onCompleted: ((response: JSONObject?, error: Exception?) -> Unit)? = null
    ) {
        // An invalid activity, including one cleared by a previous hide, fails the callback at
        // once.
        if (!isActivityValid()) {
            onCompleted?.invoke(null, IllegalStateException("Activity is not valid"))
            return
        }

        when (command) {
            is WebCommand.ChangeLanguage -> {
                // While no WebView exists, only the latest language command and its callback are
                // kept; an earlier pending one is overwritten.
                if (webView == null) {
                    pendingLanguageCommand = Pair(command, onCompleted)
                } else {
                    evaluateJavaScript(command.toScript(), onCompleted)
                }
            }

            is WebCommand.SetThemeMode -> {
                if (webView == null) {
                    pendingThemeModeCommand = Pair(command, onCompleted)
                } else {
                    evaluateJavaScript(command.toScript(), onCompleted)
                }
            }

            is WebCommand.UpdateToken, is WebCommand.ReinitializeWidget -> {
                // Only send UpdateToken and ReinitializeWidget commands if WebView is ready
                if (webView != null) {
                    evaluateJavaScript(command.toScript(), onCompleted)
                } else {
                    onCompleted?.invoke(null, IllegalStateException("WebView is not ready"))
                }
            }
        }
    }

    /**
     * Evaluates a JavaScript string in the WebView.
     *
     * @param script The JavaScript string to be executed.
     * @param onCompleted Optional callback with the result of the execution.
     */
    private fun evaluateJavaScript(
        script: String,
        onCompleted: ((JSONObject?, Exception?) -> Unit)? = null
    ) {
        try {
            // The "javascript:" prefix parses as a JS label, so the script runs unchanged.
            webView?.evaluateJavascript("javascript: $script") { result ->
                try {
                    // The result arrives JSON-encoded. A script returning nothing yields "null",
                    // which fails to parse and reaches the callback as an error.
                    val jsonResult = JSONObject(result.trim('"'))
                    onCompleted?.invoke(jsonResult, null)
                } catch (e: Exception) {
                    onCompleted?.invoke(null, e)
                }
            }
        } catch (e: Exception) {
            onCompleted?.invoke(null, e)
        }
    }

    /**
     * Hides the dialog and releases all resources held by this manager.
     */
    fun destroy() {
        try {
            hasAnimated = false
            hideWebViewDialog()
            // This second cleanup still runs when the dialog was not showing, and repeating it is
            // harmless because it only nulls fields.
            cleanupResources(clearDialog = true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Cleans up and destroys the WebView instance.
    private fun cleanupWebView() {
        // The bridge is removed and the client is replaced before destroy(), so late page
        // callbacks no longer reach this manager.
        webView?.let { wv ->
            wv.stopLoading()
            wv.clearHistory()
            wv.clearCache(true)
            wv.clearFormData()
            wv.clearSslPreferences()
            wv.removeJavascriptInterface("Android")
            wv.webViewClient = WebViewClient()
            wv.removeAllViews()
            wv.destroy()
        }

        // Remove webView from parent if it exists
        (webView?.parent as? ViewGroup)?.removeView(webView)

        // Remove all remaining views from the container
        webViewContainer?.removeAllViews()
    }

    // Cleans up references to prevent memory leaks.
    private fun cleanupResources(clearDialog: Boolean) {
        webView = null
        webViewContainer = null
        progressBar = null
        closeIcon = null
        dialogView = null

        if (clearDialog) {
            dialog?.setOnKeyListener(null)
            dialog?.setOnCancelListener(null)
            dialog?.setOnDismissListener(null)
            dialog = null
        }

        // Clearing the activity reference makes this instance single-use. After any hide,
        // isActivityValid() stays false, so showWebViewDialog() and executeCommand() stop working,
        // and getInstance() sees a null activity and builds a fresh manager.
        activity.clear()
    }

    // Helper method to setup and show the dialog
    private fun setupAndShowDialog() {
        try {
            if (!isActivityValid()) return

            // Set the dialog content view
            dialogView?.let { view ->
                dialog?.setContentView(view)
            }

            dialog?.window?.apply {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API 30 the window draws edge to edge, and the inset listener below
                    // supplies the padding.
                    setDecorFitsSystemWindows(false)
                }

                // Set focus to WebView when dialog is shown
                dialog?.setOnShowListener {
                    webView?.requestFocus()
                }
            }

            // Configure dialog behavior
            dialog?.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    hideWebViewDialog()
                    true
                } else {
                    false
                }
            }

            // Cancelling, for example by tapping outside, also goes through hideWebViewDialog() so
            // cleanup always runs.
            dialog?.setOnCancelListener {
                hideWebViewDialog()
            }

            // Handle inset for API 30+
            dialogView?.setOnApplyWindowInsetsListener { v, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val imeInsets = insets.getInsets(WindowInsets.Type.ime())
                    val navigationInsets =
                        insets.getInsets(WindowInsets.Type.navigationBars())
                    val systemInsets =
                        insets.getInsets(WindowInsets.Type.systemBars())

                    v.setPadding(
                        systemInsets.left,
                        systemInsets.top,
                        systemInsets.right,
                        if (imeInsets.bottom > 0) imeInsets.bottom else navigationInsets.bottom
                    )
                }
                // The insets are returned unconsumed so child views still receive them.
                insets
            }

            // Show the dialog
            dialog?.show()

            // Enable swipe-to-dismiss interactions after the dialog is set up
            enableSwipeToDismiss()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Enables a swipe-to-dismiss interaction for the dialog.
    @SuppressLint("ClickableViewAccessibility")
    private fun enableSwipeToDismiss() {
        val content = dialogView ?: return
        val web = webView ?: return

        // Defer to next frame so WebView has non-zero dimensions
        web.post {
            val touchSlop = ViewConfiguration.get(web.context).scaledTouchSlop
            // The threshold is a quarter of the sheet height, but at least 120 px. For example,
            // 1600 px gives 400 px, and 300 px gives 75, raised to 120.
            val dismissThreshold = (content.height * 0.25f).coerceAtLeast(120f)

            var startY = 0f
            var dragging = false

            web.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // rawY is in screen coordinates, so moving content with translationY does
                        // not shift the measured distance.
                        startY = event.rawY
                        dragging = false
                        // Never consume DOWN so the WebView still receives taps
                        false
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val dy = event.rawY - startY
                        // A drag starts only when the finger moves down past the touch slop while
                        // the page is already scrolled to its top. Otherwise the page keeps its
                        // own scrolling.
                        if (!dragging && dy > touchSlop && !web.canScrollVertically(-1)) {
                            dragging = true
                            // Cancel WebView gesture to switch into parent drag
                            val cancel = MotionEvent.obtain(event)
                            cancel.action = MotionEvent.ACTION_CANCEL
                            web.onTouchEvent(cancel)
                            cancel.recycle()
                            // This stops ancestors from intercepting the drag. It is released
                            // again on UP or CANCEL.
                            web.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                        if (dragging) {
                            // The clamp keeps an upward drag from lifting the sheet above its
                            // resting position.
                            content.translationY = max(0f, dy)
                            true
                        } else {
                            false
                        }
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Gestures that never became a drag are left to the WebView.
                        if (!dragging) return@setOnTouchListener false

                        // Past the threshold the sheet slides out by its full height, is reset,
                        // and then hidden. Otherwise it springs back to 0.
                        val shouldDismiss = content.translationY > dismissThreshold
                        if (shouldDismiss) {
                            content.animate()
                                .translationY(content.height.toFloat())
                                .setDuration(180)
                                .withEndAction {
                                    content.translationY = 0f
                                    hideWebViewDialog()
                                }.start()
                        } else {
                            content.animate()
                                .translationY(0f)
                                .setDuration(150)
                                .start()
                        }

                        web.parent?.requestDisallowInterceptTouchEvent(false)
                        true
                    }

                    else -> false
                }
            }
        }
    }

    // Returns the parent Activity of the WebViewDialog.
    private fun getActivity(): Activity? = activity.get()
}
