/*
 * Tests one parsing or formatting rule at a time. The rules cover environment selection, the
 * showFullWidget flag, campaign values, button colours and token TTLs. They also cover escaping in
 * web commands, analytics event fields, the bridge's rejection of malformed batches and
 * APIService's error path. Most tests reach Ready once, then feed hand-written server
 * configurations through upgradeToReady, so that only the keys being probed are present.
 */
package com.zalsavel.cello_sdk

import android.app.Activity
import android.graphics.Color
import com.zalsavel.cello_sdk.managers.Config
import com.zalsavel.cello_sdk.managers.Environment
import com.zalsavel.cello_sdk.managers.TokenExpiredListener
import com.zalsavel.cello_sdk.managers.TokenManager
import com.zalsavel.cello_sdk.managers.WebAppInterface
import com.zalsavel.cello_sdk.managers.WebCommand
import com.zalsavel.cello_sdk.services.APIService
import com.zalsavel.cello_sdk.services.AnalyticEvent
import java.io.IOException
import java.lang.ref.WeakReference
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @After
    fun tearDown() {
        Cello.shutdown()
        waitFor { true }
    }

    /** A Ready client whose server configuration is [configuration]. */
    private fun readyWith(activity: Activity, configuration: String): Cello =
        initializeReady(activity).apply {
            // The given configuration replaces what BackendStub served, so only the keys in the
            // string exist afterwards.
            upgradeToReady(JSONObject(configuration), WeakReference(activity), PRODUCT_ID, null)
        }

    @Test
    fun environmentComesFromTheArgumentInAnyCaseElseTheResource() {
        val context = startHost()
        // The environment name matches regardless of letter case.
        Config.init(context, "SandBox")
        assertEquals(Environment.SANDBOX, Config.currentEnvironment)
        // An unknown name falls back to the resource setting, which gives PROD here.
        Config.init(context, "nowhere")
        assertEquals(Environment.PROD, Config.currentEnvironment)
        Config.init(context, "dev")
        // Without an argument the resource decides again, overriding the dev chosen just before.
        Config.init(context)
        assertEquals(Environment.PROD, Config.currentEnvironment)
    }

    @Test
    fun showFullWidgetAcceptsBooleanOrTrueStringOnly() {
        val activity = startHost()
        // A JSON true and the string "TRUE" count as true, while the number 1 and a missing key
        // count as false.
        val cases = mapOf("true" to true, "\"TRUE\"" to true, "1" to false, null to false)
        for ((value, expected) in cases) {
            // A null case leaves the key out, giving an empty mobileConfig.
            val mobileConfig = value?.let { "{\"showFullWidget\": $it}" } ?: "{}"
            val cello = readyWith(activity, "{\"productConfig\": {\"mobileConfig\": $mobileConfig}}")
            assertEquals("showFullWidget $value", expected, cello.getConfiguration().getJSONObject("nativeSDKConfig").getBoolean("showFullWidget"))
        }
    }

    @Test
    fun campaignConfigLeavesOutAbsentAndNullKeys() {
        // The numeric string becomes the Double 12.5, and the JSON null is dropped just like an
        // absent key.
        val cello = readyWith(startHost(), """{"campaignConfig": {"revenuePercentage": "12.5", "rewardCap": null}}""")
        assertEquals(mapOf("revenuePercentage" to 12.5), cello.getCampaignConfig())
    }

    @Test
    fun fabColoursParseHexNamesBadValuesAndEmpty() {
        val activity = startHost()
        var cello = readyWith(activity, """{"styles": {"fab": {"bgColor": "#FF0000", "iconColor": "blue"}}}""")
        assertEquals(Pair(Color.RED, Color.BLUE), cello.getFabColors())
        cello = readyWith(activity, """{"styles": {"fab": {"bgColor": "not-a-colour", "iconColor": ""}}}""")
        // An unparseable background colour gives MAGENTA, and an empty icon colour gives null,
        // which means no tint.
        assertEquals(Pair(Color.MAGENTA, null), cello.getFabColors())
    }

    @Test
    fun tokenTtlAcceptsNumbersAndNumericStringsOnly() {
        TokenManager.setToken("a", 60_000)
        assertEquals(60_000.0, ttl())
        TokenManager.setToken("b", "90000")
        assertEquals(90_000.0, ttl())
        // A zero TTL and the non-numeric "soon" are both ignored, so the 90,000 ms stays. The
        // token itself is still replaced with "d".
        TokenManager.setToken("c", 0)
        TokenManager.setToken("d", "soon")
        assertEquals(90_000.0, ttl())
        assertEquals("d", TokenManager.getToken())

        // A fresh token without a TTL stops the checks that the old TTL started.
        var expired = false
        TokenManager.addTokenExpiredListener(object : TokenExpiredListener {
            override fun onTokenExpired() { expired = true }
        })
        TokenManager.setToken("e", 1)
        // "e" sets a 1 ms TTL that would trigger the expired listener; "f" with a null TTL clears
        // the TTL and stops those checks.
        TokenManager.setToken("f", null)
        assertNull(ttl())
        // The sleep gives any leftover check time to fire before the assertion that none did.
        Thread.sleep(5500)
        waitFor { true }
        assertFalse(expired)
        TokenManager.destroy()
    }

    @Test
    fun webCommandsEscapeTheirArguments() {
        // The quote, the backslash and the newline each get a backslash, so the argument stays one
        // single-quoted JavaScript string.
        assertEquals(
            "window.cello.cmd.push(function () { window.Cello('changeLanguage', 'a\\'b\\\\c\\n'); });",
            WebCommand.ChangeLanguage("a'b\\c\n").toScript(),
        )
    }

    @Test
    fun analyticEventKeepsGivenIdAndTimestampAndSetsPlatform() {
        // The given id and timestamp are kept, while the given platform string is replaced by an
        // object naming android.
        val event = AnalyticEvent(mapOf("id" to "e-1", "timestamp" to "then", "platform" to "ios")).toJSONObject()
        assertEquals("e-1", event.getString("id"))
        assertEquals("then", event.getString("timestamp"))
        assertEquals("android", event.getJSONObject("platform").getString("name"))
        // An event given without an id gets one added.
        assertTrue(AnalyticEvent(mapOf("type" to "x")).toJSONObject().has("id"))
    }

    @Test
    fun bridgeDropsAMalformedBatchWhole() {
        val activity = startHost()
        initializeReady(activity)
        // The bridge is built directly with a no-op callback, outside any WebView.
        val bridge = WebAppInterface(activity) {}
        // The bare 5 makes the whole batch rejected, including its valid first event. The next
        // batch goes through normally.
        bridge.addAnalyticsEvents("""[{"id": "malformed-1"}, 5]""")
        bridge.addAnalyticsEvents("""[{"id": "wellformed-1"}]""")
        waitFor { BackendStub.receivedEvents.any { it.optString("id") == "wellformed-1" } }
        assertFalse(BackendStub.receivedEvents.any { it.optString("id") == "malformed-1" })
    }

    @Test
    fun apiServiceHandsANonSuccessAnswerToTheCallbackAsAnException() {
        BackendStub.start()
        Config.init(startHost(), "sandbox")
        var answer: Pair<JSONObject?, Exception?>? = null
        // The call blocks and runs the callback before returning, so answer is set by the next
        // line. BackendStub answers 404 for an unknown product.
        APIService.initializeWidget("unknown-product", BackendStub.token(USER_ID, 3600)) { result, error -> answer = result to error }
        assertNull(answer!!.first)
        assertTrue(answer!!.second is IOException)
        // The status code is part of the exception's message.
        assertTrue(answer!!.second!!.message!!.contains("404"))
    }
}
