/*
 * Runs the example activity end to end under Robolectric and prints what the SDK produced. It
 * starts BackendStub, mints a one-hour token and launches the activity with it. It then waits for
 * the button and prints the referral code, link and campaign values. Next it clicks the button to
 * open the widget dialog, fetches the page as the SDK rewrote it and reports the page as loaded
 * over the JavaScript bridge. Each step depends on the one before, and waitFor pumps the main
 * looper so that posted work and background calls can finish.
 */
package com.zalsavel.cello_sdk.example

import android.content.Intent
import android.view.View
import com.zalsavel.cello_sdk.Cello
import com.zalsavel.cello_sdk.fab
import com.zalsavel.cello_sdk.loadPage
import com.zalsavel.cello_sdk.managers.WebAppInterface
import com.zalsavel.cello_sdk.waitFor
import com.zalsavel.cello_sdk.widgetWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub

/**
 * Runs the example host app against the backend stand-in (`mvn -B test -Pexample`) and prints
 * what came back. Robolectric plays the device; this runner plays the user and the web engine.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        BackendStub.start()
        val token = BackendStub.token("example-user", 3600)
        val intent = Intent().putExtra(ExampleHostActivity.EXTRA_TOKEN, token)
        val activity = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()

        // The button shows up only once the SDK has its configuration, so this wait must come
        // before the client's referral data is read.
        waitFor { fab(activity) != null }
        val referral = Cello.client()!!.getActiveUcc()!!
        println("[example] ucc: ${referral["ucc"]}")
        println("[example] share link: ${referral["link"]}")
        println("[example] campaign: ${Cello.client()!!.getCampaignConfig()}")
        val button = fab(activity)!!
        println("[example] button shown: ${button.visibility == View.VISIBLE}")

        button.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val webView = widgetWebView()
        println("[example] dialog open on ${shadowOf(webView).lastLoadedUrl}")

        val page = loadPage(webView)
        // Each base64 payload in the head is replaced by its length, so the printed head stays
        // short.
        val head = page.substringAfter("<head>").substringBefore("</head>")
            .replace(Regex("base64,([A-Za-z0-9+/=]+)")) { "base64,[${it.groupValues[1].length} characters]" }
        println("[example] <head> as the SDK rewrote it: $head")

        (shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface).mobileWidgetLoaded()
        waitFor { webView.alpha == 1f }
        println("[example] page revealed after mobileWidgetLoaded")

        // Analytics are posted in the background, so the events can arrive after the page has been
        // revealed.
        waitFor { BackendStub.receivedEvents.isNotEmpty() }
        BackendStub.receivedEvents.forEach { println("[example] analytics event received: $it") }
        // Shutdown clears the SDK's singleton state so that the run leaves nothing behind in the
        // JVM.
        Cello.shutdown()
    }
}
