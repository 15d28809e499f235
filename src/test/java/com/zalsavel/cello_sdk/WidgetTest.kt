/*
 * Tests the widget dialog under Robolectric, doing the web engine's part by hand. It checks the
 * URL the dialog loads and the head the SDK injects into the page. It checks that links go out to
 * the browser and that the dialog closes through the API and through the back key. It also covers
 * the bridge's reveal, close-button, share and analytics calls, and language and theme commands.
 * openWidget reaches Ready before it opens the dialog. The bridge is the "Android" JavaScript
 * interface found on the latest dialog's WebView.
 */
package com.zalsavel.cello_sdk

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import com.zalsavel.cello_sdk.managers.WebAppInterface
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    @After
    fun tearDown() {
        Cello.shutdown()
        waitFor { true }
    }

    private fun openWidget(activity: Activity = startHost()): Cello {
        val cello = initializeReady(activity)
        cello.openWidget()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return cello
    }

    private fun bridge() = shadowOf(widgetWebView()).getJavascriptInterface("Android") as WebAppInterface

    /** The configuration the SDK injected into the page's head. */
    private fun injectedConfiguration(page: String) =
        JSONObject(page.substringAfter("window.celloMobileConfig = ").substringBefore(";</script>"))

    private fun closeIcon() = ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.closeDialogIcon)!!

    @Test
    fun widgetLoadsTheInjectedPageSendsLinksOutAndCloses() {
        val activity = startHost()
        val cello = openWidget(activity)
        val webView = widgetWebView()
        // With the sandbox environment, the page comes from the sandbox assets host.
        assertEquals("https://assets.sandbox.cello.so/mobile/v1/index.html", shadowOf(webView).lastLoadedUrl)

        val head = loadPage(webView).substringAfter("<head>").substringBefore("</head>")
        // The SDK puts a font style block at the very start of the head and keeps the page's own
        // title.
        assertTrue(head.startsWith("<style>@font-face {font-family: 'Roboto'"))
        assertTrue(head.contains("<title>Referral widget</title>"))
        val injected = injectedConfiguration(head)
        assertEquals(cello.getConfiguration().getString("ucc"), injected.getString("ucc"))
        assertEquals(cello.getConfiguration().getString("token"), injected.getString("token"))

        val link = pageRequest("https://example.com/terms")
        // Returning true stops the WebView from loading the link itself; the link opens instead as
        // an ACTION_VIEW intent from the host activity.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/terms", started.dataString)

        cello.closeWidget()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }

        cello.openWidget()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Releasing the back key closes the dialog at once, with no looper pass in between.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun bridgeRevealsClosesTogglesIconSharesAndForwardsEvents() {
        val activity = startHost()
        openWidget(activity)
        val webView = widgetWebView()
        val progressBar = ShadowDialog.getLatestDialog().findViewById<View>(R.id.progressBar)!!
        // The WebView stays fully transparent until the page reports that it has loaded.
        assertEquals(0f, webView.alpha)

        bridge().mobileWidgetLoaded()
        // mobileWidgetLoaded reveals the page and hides the progress bar, both through the main
        // looper.
        waitFor { webView.alpha == 1f && progressBar.visibility == View.GONE }

        bridge().showCloseButton()
        waitFor { closeIcon().visibility == View.VISIBLE }
        bridge().hideCloseButton()
        waitFor { closeIcon().visibility == View.GONE }

        bridge().triggerShare("https://share.sandbox.cello.so/x", "Invite", "Join me")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND intent, and the message becomes its text.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT))

        bridge().addAnalyticsEvents("""[{"type": "page-event", "id": "bridge-1"}]""")
        waitFor { BackendStub.receivedEvents.any { it.optString("id") == "bridge-1" } }

        bridge().closePanel()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    @Test
    fun languageAndThemeReachTheOpenWidgetAndTheNextPageLoad() {
        // A command sent before the widget has a page is sent once the widget has loaded.
        val cello = initializeReady(startHost())
        // The theme is set before any dialog exists; the command reaches the page only after
        // mobileWidgetLoaded.
        cello.setThemeMode("light")
        cello.openWidget()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        bridge().mobileWidgetLoaded()
        waitFor { shadowOf(widgetWebView()).lastEvaluatedJavascript?.contains("setThemeMode', 'light'") == true }

        // Once the page has loaded, commands are evaluated in it directly.
        cello.changeLanguage("fr")
        waitFor { shadowOf(widgetWebView()).lastEvaluatedJavascript?.contains("changeLanguage', 'fr'") == true }
        cello.setThemeMode("dark")
        waitFor { shadowOf(widgetWebView()).lastEvaluatedJavascript?.contains("setThemeMode', 'dark'") == true }

        // Loading the page again shows both settings in the injected configuration too, so a later
        // page load starts with them.
        val injected = injectedConfiguration(loadPage(widgetWebView()))
        assertEquals("fr", injected.getString("language"))
        assertEquals("dark", injected.getString("themeMode"))
    }
}
