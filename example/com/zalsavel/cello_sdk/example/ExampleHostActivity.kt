/*
 * Sample host screen: it shows a placeholder label and, only when its intent carries a token under
 * EXTRA_TOKEN, initializes the SDK with that token, a product id, environment and user details,
 * then asks for the button.
 */
package com.zalsavel.cello_sdk.example

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.zalsavel.cello_sdk.Cello
import com.zalsavel.cello_sdk.ProductUserDetails

/** A host app's screen: it starts the SDK with the token its own login gave it. */
class ExampleHostActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Example host app" })

        val token = intent.getStringExtra(EXTRA_TOKEN) ?: return
        Cello.initialize(
            this,
            "sandbox-product",
            token,
            "sandbox",
            ProductUserDetails(firstName = "Ada", lastName = "Lovelace", email = "ada@example.com"),
            "de",
            "dark",
        )
        // client() is nullable, so the safe call skips showFab when initialize created no client.
        Cello.client()?.showFab()
    }

    companion object {
        const val EXTRA_TOKEN = "token"
    }
}
