/*
 * Robolectric tests of the public client against BackendStub. They cover initialization and the
 * replay of calls made before the server answers, the configuration it builds, the button's
 * colours and visibility, token renewal, expiry listeners, referral and campaign values, the boot
 * analytics event and shutdown. Every test starts its own host activity. tearDown shuts the SDK
 * down and drains the main looper, so the singleton client and token state do not carry into the
 * next test.
 */
package com.zalsavel.cello_sdk

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.zalsavel.cello_sdk.managers.TokenAboutToExpireListener
import com.zalsavel.cello_sdk.managers.TokenExpiredListener
import com.zalsavel.cello_sdk.managers.TokenManager
import java.lang.ref.WeakReference
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class CelloTest {

    /**
     * Initializes, asks for the button, and returns only after the button is attached to the
     * activity's content view.
     */
    private fun initializeWithFab(activity: Activity): Cello =
        initializeReady(activity).apply {
            showFab()
            waitFor { fab(activity) != null }
        }

    @After
    fun tearDown() {
        Cello.shutdown()
        // A condition that always holds makes waitFor run the main looper once, which flushes the
        // tasks that shutdown posted.
        waitFor { true }
    }

    @Test
    fun initializeReachesReadyAndReplaysQueuedCalls() {
        val activity = startHost()
        val token = BackendStub.token(USER_ID, 3600)
        Cello.initialize(activity, PRODUCT_ID, token, "sandbox")
        // showFab is called before the configuration request has answered, yet the button still
        // appears; that is the queued-call replay under test.
        Cello.client()!!.showFab()

        waitFor { fab(activity) != null }
        val configuration = Cello.client()!!.getConfiguration()
        assertEquals(token, configuration.getString("token"))
        assertEquals(USER_ID, configuration.getString("referrerId"))
        assertEquals(token, TokenManager.getToken())

        // A second call with another activity swaps the activity the SDK shows itself on.
        val other = startHost()
        // initialize is called again on the same product and token, and the button now lands on
        // the new activity's content view.
        Cello.initialize(other, PRODUCT_ID, token, "sandbox")
        Cello.client()!!.showFab()
        waitFor { fab(other) != null }
    }

    @Test
    fun blankProductIdOrTokenStartsNothing() {
        val activity = startHost()
        // A product id made only of whitespace counts as blank, as does an empty token, so neither
        // call creates a client.
        Cello.initialize(activity, " ", "token")
        Cello.initialize(activity, PRODUCT_ID, "")
        assertNull(Cello.client())
    }

    @Test
    fun configurationCarriesTokenPlatformProductAndUserDetails() {
        val token = BackendStub.token(USER_ID, 3600)
        val configuration = initializeReady(startHost(), token).getConfiguration()

        assertEquals(token, configuration.getString("token"))
        assertEquals("android", configuration.getString("platform"))
        assertEquals(PRODUCT_ID, configuration.getJSONObject("productConfig").getString("productId"))
        val nativeSDKConfig = configuration.getJSONObject("nativeSDKConfig")
        assertEquals("0.12.0", nativeSDKConfig.getString("sdkVersion"))
        assertTrue(nativeSDKConfig.getBoolean("showFullWidget"))
        val userDetails = configuration.getJSONObject("productUserDetails")
        assertEquals("Ada", userDetails.getString("firstName"))
        // initializeReady passes no last name, so the key is left out entirely rather than set to
        // null.
        assertFalse(userDetails.has("lastName"))
    }

    @Test
    fun fabShowsWithConfiguredColoursHidesAndOpensTheWidget() {
        val activity = startHost()
        val cello = initializeWithFab(activity)
        val button = fab(activity)!!
        assertEquals(View.VISIBLE, button.visibility)
        // The expected colours are the ones configured for this product, not the theme accent that
        // FloatingActionButton falls back to.
        assertEquals(Color.parseColor("#1565C0"), (button.background as GradientDrawable).color!!.defaultColor)
        assertEquals(Color.WHITE, button.imageTintList!!.defaultColor)

        cello.hideFab()
        // hideFab takes effect through the main looper, hence the wait. The click that follows
        // still opens the dialog on the hidden button.
        waitFor { button.visibility == View.GONE }

        button.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun updateTokenStoresTheAnsweredTokenAndKeepsItWhenRefused() {
        val cello = initializeReady(startHost())
        cello.openWidget()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

        val renewed = BackendStub.token(USER_ID, 7200)
        cello.updateToken(renewed)
        waitFor {
            TokenManager.getToken() == renewed &&
                shadowOf(widgetWebView()).lastEvaluatedJavascript?.contains("updateToken") == true
        }
        // The renewed token had 7200 s left and the stored TTL is in milliseconds, so it exceeds
        // 3,600,000.
        assertTrue(ttl()!! > 3_600_000)

        cello.updateToken(BackendStub.token(USER_ID, -60))
        // BackendStub answers 401 to an already expired token. The sleep and the looper pass give
        // that background call time to fail, and the configuration keeps the earlier token.
        Thread.sleep(1000)
        waitFor { true }
        assertEquals(renewed, cello.getConfiguration().getString("token"))
    }

    @Test
    fun expiryListenersAreCalledOnTheMainThread() {
        // With 8 seconds left on the token, both the warning and the expiry are expected within
        // waitFor's 20-second limit.
        val cello = initializeReady(startHost(), BackendStub.token(USER_ID, 8))
        var aboutToExpire = 0
        var expiredAfterWarning = false
        cello.addTokenAboutToExpireListener(object : TokenAboutToExpireListener {
            override fun onTokenAboutToExpire() {
                assertSame(android.os.Looper.getMainLooper(), android.os.Looper.myLooper())
                aboutToExpire++
            }
        })
        cello.addTokenExpiredListener(object : TokenExpiredListener {
            override fun onTokenExpired() {
                // This records whether the warning came first; the warning listener itself asserts
                // that it runs on the main looper.
                expiredAfterWarning = aboutToExpire > 0
            }
        })
        waitFor { expiredAfterWarning }
    }

    @Test
    fun activeUccAndCampaignComeFromTheConfiguration() {
        val activity = startHost()
        val cello = initializeReady(activity)
        val ucc = cello.getActiveUcc()!!
        assertEquals(cello.getConfiguration().getString("ucc"), ucc["ucc"])
        assertEquals("https://share.sandbox.cello.so/${ucc["ucc"]}", ucc["link"])

        assertEquals(
            mapOf(
                "primaryCurrency" to "EUR", "revenuePercentage" to 10.0, "rewardCap" to 500.0, "newSignupBonus" to 5.0,
                "newPurchaseBonus" to 20.0, "newUserDiscountMonth" to 6, "newUserDiscountPercentage" to 15.0,
            ),
            cello.getCampaignConfig(),
        )

        // With no ucc, or with share links but no powerplay link, readiness completes with no active ucc.
        for (configuration in listOf("{}", """{"ucc": "u1", "shareLinks": {}}""")) {
            cello.upgradeToReady(JSONObject(configuration), WeakReference(activity), PRODUCT_ID, null)
            // The configuration string also serves as the assertion message, so a failure names
            // the case.
            assertNull(configuration, cello.getActiveUcc())
        }
    }

    @Test
    fun widgetBootedEventReachesTheBackendWithCommonAttributes() {
        // A distinct user id picks this test's event out of receivedEvents, which collects events
        // from every test in the JVM.
        val ucc = initializeReady(startHost(), BackendStub.token("booted-user", 3600)).getActiveUcc()!!["ucc"]
        waitFor { BackendStub.receivedEvents.any { it.optString("referrerId") == "booted-user" } }
        val event = BackendStub.receivedEvents.first { it.optString("referrerId") == "booted-user" }
        assertEquals("widget-booted", event.getString("type"))
        assertEquals(PRODUCT_ID, event.getString("productId"))
        assertEquals("spring-referrals", event.getString("campaignId"))
        assertEquals(ucc, event.getString("referralUcc"))
        assertEquals("android", event.getJSONObject("platform").getString("name"))
    }

    @Test
    fun shutdownTearsDownAndLaterCallsQueue() {
        val activity = startHost()
        val cello = initializeWithFab(activity)

        Cello.shutdown()
        waitFor { fab(activity) == null }
        assertNull(TokenManager.getToken())
        // After shutdown, the client's configuration has no keys at all.
        assertEquals(0, cello.getConfiguration().length())
        // A call on the old client after shutdown is queued rather than run, so after a looper
        // pass no button has come back.
        cello.showFab()
        waitFor { true }
        assertNull(fab(activity))
    }
}
