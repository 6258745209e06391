/*
 * Hosts a WebView that loads the login URL from the launch intent and checks cookies after each
 * page load. When a page's cookies include the session token cookie, the activity finishes with
 * the token extra. When they include the error cookie, it finishes with the Base64-decoded message
 * in the error extra. Both outcomes use RESULT_OK, so callers tell them apart by which extra is
 * present, and backing out leaves Android's default canceled result.
 */
package com.prilelin.client.common.social

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpCookie
import kotlin.text.Charsets

internal class MicrosoftLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Old cookies are wiped so a session cookie from an earlier login cannot end this one on
        // the first page.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().removeAllCookie()

        val webView = WebView(this)
        webView.webViewClient = getNimbleWebViewClient()
        webView.settings.javaScriptEnabled = true
        // Without a login URL the WebView stays blank and no result is set.
        intent.getStringExtra(EXTRAS_LOGIN_URL)?.let { webView.loadUrl(it) }

        setContentView(webView)
    }

    private fun getNimbleWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * Both overloads defer to the default, so the WebView loads every navigation itself.
             */
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Returns the cookies for this URL as one header string, or null when there are
                // none.
                val cookies = CookieManager.getInstance().getCookie(url)
                if (cookies != null) {
                    // The header holds "name=value" pairs split by semicolons; each is parsed on
                    // its own, as HttpCookie.parse would read the later pairs as attributes.
                    cookies.split(";").filter { it.isNotBlank() }.flatMap { HttpCookie.parse(it.trim()) }.forEach {
                        // The first matching cookie in header order decides the result, then the
                        // callback returns.
                        if (it.getName() == COOKIE_SESSION_TOKEN) {
                            finishWithResult(Intent().putExtra(EXTRAS_TOKEN, it.getValue()))
                            super.onPageFinished(view, url)
                            return@onPageFinished
                        }
                        if (it.getName() == COOKIE_ERROR_MESSAGE) {
                            // Error cookie values are Base64 text decoded into UTF-8 bytes.
                            val decodedStringResponse = String(
                                Base64.decode(it.getValue(), Base64.DEFAULT),
                                Charsets.UTF_8
                            )
                            finishWithResult(Intent().putExtra(EXTRAS_ERROR, decodedStringResponse))
                            super.onPageFinished(view, url)
                            return@onPageFinished
                        }
                    }
                }
                super.onPageFinished(view, url)
            }
        }
    }

    private fun finishWithResult(intent: Intent) {
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object {
        private const val COOKIE_ERROR_MESSAGE = "Microsoft-Auth-Error"
        private const val COOKIE_SESSION_TOKEN = "Nimble-Session-From-Microsoft"
        const val EXTRAS_LOGIN_URL = "extras:login_url"
        const val EXTRAS_TOKEN = "extras:token"
        const val EXTRAS_ERROR = "extras:error"

        fun getLoginIntent(context: Context, loginUrl: String): Intent {
            return Intent(context, MicrosoftLoginActivity::class.java)
                .putExtra(EXTRAS_LOGIN_URL, loginUrl)
        }
    }
}
