/*
 * Acts as the single entry point of an Android referral-widget SDK, with one shared instance that
 * lives in the companion object. initialize checks its arguments, creates or keeps the instance
 * and starts an IO coroutine that fetches the widget configuration. On success, upgradeToReady
 * stores the configuration, a weak activity reference, the product id and user details, builds the
 * Analytics client and replays queued calls. Until then, each public operation that has an
 * Initializing branch queues itself. In the Ready state, UI operations look up a live activity and
 * post work to its UI thread through FabManager or WebViewDialogManager. shutdown clears the
 * shared managers and returns the state to Initializing.
 */
package com.zalsavel.cello_sdk

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalsavel.cello_sdk.managers.Config
import com.zalsavel.cello_sdk.managers.FabManager
import com.zalsavel.cello_sdk.managers.TokenAboutToExpireListener
import com.zalsavel.cello_sdk.managers.TokenExpiredListener
import com.zalsavel.cello_sdk.managers.TokenManager
import com.zalsavel.cello_sdk.managers.WebCommand
import com.zalsavel.cello_sdk.managers.WebViewDialogManager
import com.zalsavel.cello_sdk.services.APIService
import com.zalsavel.cello_sdk.services.Analytics
import java.lang.ref.WeakReference
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The private constructor means instances come only from the companion's initialize, which stores
 * one in the static instance field.
 */
class Cello private constructor() {

    // Manage SDK State
    private sealed class State {
        // The SDK is initializing
        object Initializing : State()

        // The SDK is ready to use
        data class Ready(
            val configuration: JSONObject,
            val activityRef: WeakReference<Activity>,
            val productId: String,
            val productUserDetails: ProductUserDetails?
        ) : State()
    }

    // ! Initial State is Initializing
    private var currentState: State = State.Initializing

    // ! Operations queued before initialization is complete
    private val pendingOperations = Collections.synchronizedList(mutableListOf<() -> Unit>())

    // ! Analytics client, created once the SDK is ready
    private var analytics: Analytics? = null

    // ! Last language applied to the widget
    internal var currentLanguage: String? = null

    // ! Last theme mode applied to the widget
    internal var currentThemeMode: String? = null

    /**
     * While initializing this returns an empty object. When Ready it builds a new object on every
     * call, so callers such as getActiveUcc, getCampaignConfig and getFabColors each pay for a
     * full reparse of the stored configuration.
     */
    fun getConfiguration(): JSONObject {
        return when (val state = currentState) {
            is State.Initializing -> JSONObject()
            is State.Ready -> {
                // The configuration is serialized and parsed again to make a deep copy, so the
                // puts below do not change the configuration held in the Ready state.
                val config = JSONObject(state.configuration.toString())

                // The token is read from TokenManager on each call, so a token stored later by
                // updateToken shows up in the next configuration built here.
                config.put("token", TokenManager.getToken())
                config.put("platform", "android")

                val productConfig = config.optJSONObject("productConfig") ?: JSONObject()
                productConfig.put("productId", state.productId)

                config.put("productConfig", productConfig)

                val nativeSDKConfig = JSONObject().apply {
                    put("sdkVersion", CelloSDKVersion.VERSION)
                    put("isNativeEventsSupported", true)

                    // Only a Boolean true or a String equal to "true" in any case turns the flag
                    // on. For example, "TRUE" gives true and 1 gives false. A missing key makes
                    // get throw, which is caught and gives false, and a missing mobileConfig also
                    // gives false.
                    val showFullWidget = productConfig.optJSONObject("mobileConfig")?.let {
                        try {
                            when (val value = it.get("showFullWidget")) {
                                is Boolean -> value
                                is String -> value.equals("true", ignoreCase = true)
                                else -> false
                            }
                        } catch (e: Exception) {
                            false
                        }
                    } ?: false

                    put("showFullWidget", showFullWidget)
                }
                config.put("nativeSDKConfig", nativeSDKConfig)

                // The productUserDetails key is left out when no details were passed, and each
                // null name or email field is skipped rather than written as null.
                state.productUserDetails?.let { userDetails ->
                    val userDetailsJson = JSONObject().apply {
                        userDetails.firstName?.let { put("firstName", it) }
                        userDetails.lastName?.let { put("lastName", it) }
                        userDetails.fullName?.let { put("fullName", it) }
                        userDetails.email?.let { put("email", it) }
                    }
                    config.put("productUserDetails", userDetailsJson)
                }

                config
            }
        }
    }

    /**
     * Returns null while initializing, or when the weak reference has been cleared or the activity
     * is finishing or destroyed. Callers treat null as a reason to drop the UI call, not to queue
     * it.
     */
    private fun getValidActivity(): Activity? {
        return when (val state = currentState) {
            is State.Initializing -> null
            is State.Ready -> {
                val activity = state.activityRef.get()
                if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    activity
                } else {
                    Log.w("cello-sdk", "Cannot perform UI operation - Activity is not available or destroyed")
                    null
                }
            }
        }
    }

    // ! Helper function to update activity reference when the host activity changes
    private fun updateActivityReference(newActivity: Activity) {
        // The data class copy keeps the configuration, productId and user details and replaces
        // only the activity. During initialization nothing changes, because the activity is
        // tracked in currentInitActivity instead.
        when (val state = currentState) {
            is State.Initializing -> {
                Log.d("cello-sdk", "Cannot update activity reference during initialization")
            }
            is State.Ready -> {
                Log.d("cello-sdk", "Updating activity reference to ${newActivity.javaClass.simpleName}")
                // Create new state with updated activity reference
                currentState = state.copy(activityRef = WeakReference(newActivity))
            }
        }
    }

    /**
     * The state is set to Ready before the boot event and the replay for two reasons. getActiveUcc
     * needs a Ready configuration. Replayed operations must take their Ready branch, because in
     * the Initializing branch they would queue themselves again.
     */
    internal fun upgradeToReady(configuration: JSONObject, activityRef: WeakReference<Activity>, productId: String, productUserDetails: ProductUserDetails?) {
        currentState = State.Ready(configuration, activityRef, productId, productUserDetails)

        // optString returns an empty string for a missing key, so the analytics attributes hold ""
        // rather than null when referrerId or campaignId is absent.
        val referrerId = configuration.optString("referrerId")
        val campaignId = configuration.optString("campaignId")

        val commonAttributes = mapOf(
            "productId" to productId,
            "referrerId" to referrerId,
            "campaignId" to campaignId
        )

        analytics = Analytics(commonAttributes)

        trackWidgetBootedEvent()
        processPendingOperations()
    }

    /**
     * Each queued closure calls the same public method again, so when it is replayed it goes
     * through the state check as if the caller had just made it.
     */
    private fun queueOperation(operation: () -> Unit) {
        pendingOperations.add(operation)
    }

    /**
     * The list is copied and then cleared before running, so the closures run from a snapshot.
     * Each closure has its own try/catch, so one that throws is logged and the rest still run.
     */
    private fun processPendingOperations() {
        if (pendingOperations.isNotEmpty()) {
            val operations = pendingOperations.toList()
            pendingOperations.clear()
            operations.forEach { operation ->
                try {
                    operation()
                } catch (e: Exception) {
                    Log.e("cello-sdk", "Error executing pending operation", e)
                }
            }
        }
    }

    /**
     * When getActiveUcc returns null, or has no ucc entry, referralUcc is sent as an empty string.
     */
    private fun trackWidgetBootedEvent() {
        val activeUcc = getActiveUcc()
        analytics?.addAnalyticsEvent(mapOf(
            "type" to "widget-booted",
            "clientSettings" to mapOf("mobileMode" to true),
            "referralUcc" to (activeUcc?.get("ucc") ?: "")
        ))
    }

    /**
     * While initializing, the call is queued. When Ready, the API request runs on an IO coroutine.
     * On a non-null result the new token is sent to the web view, but only if an activity is still
     * valid, and it is then stored in TokenManager with the tokenTTL from the response whether or
     * not the web view was updated. On failure the error is only printed.
     */
    fun updateToken(token: String) {
        when (val state = currentState) {
            is State.Initializing -> {
                queueOperation { updateToken(token) }
            }
            is State.Ready -> {
                CoroutineScope(Dispatchers.IO).launch {
                    APIService.updateToken(state.productId, token) { result, exception ->
                        if (result != null) {
                            getValidActivity()?.let { validActivity ->
                                validActivity.runOnUiThread {
                                    WebViewDialogManager.getInstance(validActivity).executeCommand(WebCommand.UpdateToken(token))
                                }
                            }
                            TokenManager.setToken(token, result.opt("tokenTTL"))
                        } else {
                            println("Error updating token: ${exception?.message}")
                        }
                    }
                }
            }
        }
    }

    /**
     * The colors are computed on the UI thread. The presentation is then posted to the main looper
     * with a 10 ms delay, so it runs in a later main-loop message than the runOnUiThread block.
     */
    fun showFab() {
        when (currentState) {
            is State.Initializing -> {
                queueOperation { showFab() }
            }
            is State.Ready -> {
                val validActivity = getValidActivity() ?: return
                validActivity.runOnUiThread {
                    val (bgColor, iconColor) = getFabColors()
                    Handler(Looper.getMainLooper()).postDelayed({
                        FabManager.presentFabButton(validActivity, bgColor, iconColor)
                    }, 10)
                }
            }
        }
    }

    /**
     * As with the other UI calls, a missing or destroyed activity makes this return quietly, and
     * the call is not queued.
     */
    fun hideFab() {
        when (currentState) {
            is State.Initializing -> {
                queueOperation { hideFab() }
            }
            is State.Ready -> {
                val validActivity = getValidActivity() ?: return
                validActivity.runOnUiThread {
                    FabManager.hideFab()
                }
            }
        }
    }

    /**
     * The dialog manager is looked up with the current valid activity each time, so the lookup
     * follows the activity reference after updateActivityReference.
     */
    fun openWidget() {
        when (currentState) {
            is State.Initializing -> {
                queueOperation { openWidget() }
            }
            is State.Ready -> {
                val validActivity = getValidActivity() ?: return
                validActivity.runOnUiThread {
                    WebViewDialogManager.getInstance(validActivity).showWebViewDialog()
                }
            }
        }
    }

    /**
     * Mirrors openWidget: it is queued during initialization and otherwise hides the dialog on the
     * UI thread of a live activity.
     */
    fun closeWidget() {
        when (currentState) {
            is State.Initializing -> {
                queueOperation { closeWidget() }
            }
            is State.Ready -> {
                val validActivity = getValidActivity() ?: return
                validActivity.runOnUiThread {
                    WebViewDialogManager.getInstance(validActivity).hideWebViewDialog()
                }
            }
        }
    }

    /**
     * The UI managers are destroyed on the UI thread, and only when a valid activity exists. The
     * token, the queue and the state are reset right away on the calling thread. After the reset,
     * later calls to queuing methods are queued again.
     */
    fun shutdown() {
        getValidActivity()?.runOnUiThread {
            FabManager.destroy()
            WebViewDialogManager.destroy()
        }

        TokenManager.destroy()
        pendingOperations.clear()
        currentState = State.Initializing
    }

    /**
     * Both values must be strings: ucc at the top level and powerplay under shareLinks. If either
     * is missing or not a string, the result is null.
     */
    fun getActiveUcc(): Map<String, String>? {
        return when (currentState) {
            is State.Initializing -> null
            is State.Ready -> {
                val config = getConfiguration()
                val ucc = config.opt("ucc") as? String
                val link = config.optJSONObject("shareLinks")?.opt("powerplay") as? String
                if (ucc != null && link != null) {
                    mapOf("ucc" to ucc, "link" to link)
                } else null
            }
        }
    }

    /**
     * Returns null while initializing or when campaignConfig is absent. Each numeric key is copied
     * only when it is present and not JSON null, and an empty primaryCurrency is skipped. For
     * example, {"revenuePercentage": 10, "newUserDiscountMonth": 3} gives revenuePercentage 10.0
     * as a Double and newUserDiscountMonth 3 as an Int. A value that cannot be read as a number
     * makes getDouble or getInt throw a JSONException.
     */
    fun getCampaignConfig(): Map<String, Any>? {
        return when (currentState) {
            is State.Initializing -> null
            is State.Ready -> {
                val config = getConfiguration()
                val campaignConfigJSON = config.optJSONObject("campaignConfig") ?: return null
                val campaignConfig = mutableMapOf<String, Any>()
                val primaryCurrency = campaignConfigJSON.optString("primaryCurrency")
                if (primaryCurrency.isNotEmpty()) campaignConfig["primaryCurrency"] = primaryCurrency
                if (campaignConfigJSON.has("revenuePercentage") && !campaignConfigJSON.isNull("revenuePercentage")) campaignConfig["revenuePercentage"] = campaignConfigJSON.getDouble("revenuePercentage")
                if (campaignConfigJSON.has("rewardCap") && !campaignConfigJSON.isNull("rewardCap")) campaignConfig["rewardCap"] = campaignConfigJSON.getDouble("rewardCap")
                if (campaignConfigJSON.has("newSignupBonus") && !campaignConfigJSON.isNull("newSignupBonus")) campaignConfig["newSignupBonus"] = campaignConfigJSON.getDouble("newSignupBonus")
                if (campaignConfigJSON.has("newPurchaseBonus") && !campaignConfigJSON.isNull("newPurchaseBonus")) campaignConfig["newPurchaseBonus"] = campaignConfigJSON.getDouble("newPurchaseBonus")
                if (campaignConfigJSON.has("newUserDiscountMonth") && !campaignConfigJSON.isNull("newUserDiscountMonth")) campaignConfig["newUserDiscountMonth"] = campaignConfigJSON.getInt("newUserDiscountMonth")
                if (campaignConfigJSON.has("newUserDiscountPercentage") && !campaignConfigJSON.isNull("newUserDiscountPercentage")) campaignConfig["newUserDiscountPercentage"] = campaignConfigJSON.getDouble("newUserDiscountPercentage")

                campaignConfig
            }
        }
    }

    /**
     * Listeners added before the SDK is ready are held in the queue and handed to TokenManager
     * only when upgradeToReady replays them.
     */
    fun addTokenExpiredListener(listener: TokenExpiredListener) {
        when (currentState) {
            is State.Initializing -> {
                queueOperation { addTokenExpiredListener(listener) }
            }
            is State.Ready -> {
                TokenManager.addTokenExpiredListener(listener)
            }
        }
    }

    /**
     * Follows the same queue-then-forward path as addTokenExpiredListener.
     */
    fun addTokenAboutToExpireListener(listener: TokenAboutToExpireListener) {
        when (currentState) {
            is State.Initializing -> {
                queueOperation { addTokenAboutToExpireListener(listener) }
            }
            is State.Ready -> {
                TokenManager.addTokenAboutToExpireListener(listener)
            }
        }
    }

    /**
     * currentLanguage is updated on the UI thread just before the command is sent. When no valid
     * activity exists, neither the field nor the widget changes.
     */
    fun changeLanguage(language: String) {
        when (currentState) {
            is State.Initializing -> {
                queueOperation { changeLanguage(language) }
            }
            is State.Ready -> {
                val validActivity = getValidActivity() ?: return
                validActivity.runOnUiThread {
                    try {
                        currentLanguage = language
                        WebViewDialogManager.getInstance(validActivity).executeCommand(WebCommand.ChangeLanguage(language))
                    } catch (e: Exception) {
                        Log.e("cello-sdk", "Error changing language: ${e.message}", e)
                    }
                }
            }
        }
    }

    /**
     * Works like changeLanguage: currentThemeMode is set only when the command is actually posted
     * to the UI thread.
     */
    fun setThemeMode(themeMode: String) {
        when (currentState) {
            is State.Initializing -> {
                queueOperation { setThemeMode(themeMode) }
            }
            is State.Ready -> {
                val validActivity = getValidActivity() ?: return
                validActivity.runOnUiThread {
                    try {
                        currentThemeMode = themeMode
                        WebViewDialogManager.getInstance(validActivity).executeCommand(WebCommand.SetThemeMode(themeMode))
                    } catch (e: Exception) {
                        Log.e("cello-sdk", "Error setting theme mode: ${e.message}", e)
                    }
                }
            }
        }
    }

    /**
     * Returns (null, null) while initializing or when styles or styles.fab is missing. An empty
     * color string gives null for that entry only, so one color can be set while the other is
     * null.
     */
    internal fun getFabColors(): Pair<Int?, Int?> {
        val config = getConfiguration()
        val styles = config.optJSONObject("styles") ?: return Pair(null, null)
        val fab = styles.optJSONObject("fab") ?: return Pair(null, null)

        val bgColorString = fab.optString("bgColor")
        val iconColorString = fab.optString("iconColor")

        val bgColor = if (bgColorString.isNotEmpty()) parseColor(bgColorString) else null
        val iconColor = if (iconColorString.isNotEmpty()) parseColor(iconColorString) else null

        return Pair(bgColor, iconColor)
    }

    /**
     * A leading '#' is parsed as a hex color. Any other name is uppercased and looked up by
     * reflection as a public static field on Color, so "red" resolves to Color.RED. Any failure,
     * such as an unknown name or bad hex, gives Color.MAGENTA. Callers pass only non-empty
     * strings, so first() does not throw.
     */
    private fun parseColor(colorString: String): Int? {
        return try {
            if (colorString.first() == '#') {
                Color.parseColor(colorString)
            } else {
                val colorField = Color::class.java.getField(colorString.uppercase())
                colorField.getInt(null)
            }
        } catch (e: Exception) {
            Color.MAGENTA
        }
    }

    companion object {

        /**
         * The instance stays null until the first initialize that passes validation, and shutdown
         * resets it to null.
         */
        private var instance: Cello? = null

        // Track ongoing initialization job to allow cancellation
        private var initializationJob: Job? = null

        // Track current activity being used for initialization
        private var currentInitActivity: WeakReference<Activity>? = null

        /**
         * Blank ids or tokens are rejected. A call on a Ready instance only updates the activity
         * reference and never reloads the configuration. A repeat call with the same activity
         * during initialization is ignored. A call with a different activity during initialization
         * cancels the running job and starts a new request.
         */
        fun initialize(
            activity: Activity,
            productId: String,
            token: String,
            environment: String? = null,
            productUserDetails: ProductUserDetails? = null,
            language: String? = null,
            themeMode: String? = null
        ) {
            // isBlank treats whitespace-only values as empty, so "  " is rejected here.
            if (productId.isBlank() || token.isBlank()) {
                Log.w("cello-sdk", "Initialization skipped: productId and token must not be empty or blank")
                return
            }

            instance?.let {
                when (val currentState = it.currentState) {
                    is State.Ready -> {
                        // Handle already initialized case
                        val currentActivity = currentState.activityRef.get()

                        // Check if activity has changed
                        if (currentActivity != activity) {
                            Log.d("cello-sdk", "Activity changed. Updating reference.")
                            it.updateActivityReference(activity)
                        } else {
                            Log.d("cello-sdk", "Same activity. No update needed.")
                        }
                        return
                    }
                    is State.Initializing -> {
                        // Check if we're already initializing with the same activity
                        val initActivity = currentInitActivity?.get()

                        // Activities are compared with ==, which for Activity is reference
                        // identity, so a recreated activity counts as a different one and restarts
                        // initialization.
                        if (initActivity == activity) {
                            Log.d("cello-sdk", "Initialization already in progress with same activity. Ignoring duplicate call.")
                            return
                        }

                        // Different activity - cancel current initialization and restart
                        Log.d("cello-sdk", "Activity changed during initialization. Restarting with new activity.")

                        // Cancel the ongoing initialization job
                        initializationJob?.cancel()

                        // Update to new activity
                        currentInitActivity = WeakReference(activity)
                    }
                }
            }

            // Config.init runs again on every call that gets past the checks above, including
            // restarts caused by an activity change.
            Config.init(activity, environment)
            // Keep an existing instance so operations queued during initialization survive a restart
            if (instance == null) {
                // The instance is created only when none exists, so on a restart its pending queue
                // and state are kept.
                instance = Cello()
            }
            // This weak reference lets a later initialize call tell whether it comes from the same
            // activity while this request is still running.
            currentInitActivity = WeakReference(activity)

            // Store the job so we can cancel it if activity changes
            initializationJob = CoroutineScope(Dispatchers.IO).launch {
                // On success, upgradeToReady runs first, so queued operations replay before the
                // token is stored and before the initial language and theme are applied. The
                // language and theme passed to initialize are sent after any queued changeLanguage
                // or setThemeMode, so the initialize values are the last commands posted.
                APIService.initializeWidget(productId, token) { configuration, exception ->
                    if (configuration != null) {
                        instance?.upgradeToReady(configuration, WeakReference(activity), productId, productUserDetails)
                        TokenManager.setToken(token, configuration.opt("tokenTTL"))
                        language?.let { instance?.changeLanguage(it) }
                        themeMode?.let { instance?.setThemeMode(it) }

                        // Clear currentInitActivity since initialization completed successfully
                        currentInitActivity = null
                    } else {
                        // On failure the state stays Initializing and the queue is emptied. Later
                        // calls queue again and wait for another initialize.
                        Log.e("cello-sdk", "Error initializing widget: ${exception?.message}")

                        // Clear pending operations on error
                        instance?.pendingOperations?.clear()

                        // Clear currentInitActivity since initialization failed
                        currentInitActivity = null
                    }
                }
            }
        }

        /**
         * Returns null before initialize has created an instance, including after shutdown, and
         * logs a debug message in that case.
         */
        fun client(): Cello? {
            if (instance == null) {
                Log.d("cello-sdk", "Initialization not started.")
            }
            return instance
        }

        /**
         * Shuts down the instance before dropping it, so its state and managers are reset. The
         * running job is cancelled, and the cleared init activity means the next initialize starts
         * fresh.
         */
        fun shutdown() {
            instance?.shutdown()
            instance = null

            // Cancel any ongoing initialization
            initializationJob?.cancel()
            initializationJob = null
            currentInitActivity = null
        }

        /**
         * Null when no instance exists or before upgradeToReady has built the Analytics client.
         */
        internal val analytics: Analytics?
            get() = client()?.analytics
    }
}
