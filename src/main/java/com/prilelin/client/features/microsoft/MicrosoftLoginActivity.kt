/*
 * Hosts a WebView login page and reports its outcome to the calling activity. getLoginIntent puts
 * the start URL into an extra. onCreate clears cookies and loads that URL. After each page load,
 * the client scans the page's cookies for a session token or an error message. The first of these
 * it finds ends the activity, with the value in a result extra.
 */
package com.prilelin.client.features.microsoft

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

class MicrosoftLoginActivity : AppCompatActivity() {

    companion object {
        private const val COOKIE_SESSION_TOKEN = "Nimble-Session-From-Microsoft"
        private const val COOKIE_ERROR_MESSAGE = "Microsoft-Auth-Error"

        const val EXTRAS_LOGIN_URL = "extras:login_url"
        const val EXTRAS_TOKEN = "extras:token"
        const val EXTRAS_ERROR = "extras:error"

        fun getLoginIntent(context: Context, loginUrl: String): Intent =
            Intent(context, MicrosoftLoginActivity::class.java).putExtra(EXTRAS_LOGIN_URL, loginUrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Wiping cookies first means a token or error cookie left by an earlier run cannot end the
        // flow before the user signs in.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            removeAllCookie()
        }

        val webView = WebView(this@MicrosoftLoginActivity).apply {
            webViewClient = getNimbleWebViewClient()
            // JavaScript is enabled so that the login pages run their scripts inside the WebView.
            settings.javaScriptEnabled = true
        }

        // With no URL extra, nothing is loaded and the activity shows a blank WebView that never
        // sets a result.
        intent.getStringExtra(EXTRAS_LOGIN_URL)?.let { webView.loadUrl(it) }
        setContentView(webView)
    }

    private fun getNimbleWebViewClient() = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        // The login flow reports its outcome through cookies: a session token or a Base64-encoded error
        override fun onPageFinished(view: WebView?, url: String?) {
            // getCookie returns a header string such as "a=1; b=2", or null when the URL has no
            // cookies, in which case nothing happens.
            CookieManager.getInstance().getCookie(url)?.let { stringCookies ->
                for (cookie in stringCookies.split(";").filter { it.isNotBlank() }.flatMap { HttpCookie.parse(it.trim()) }) {
                    when (cookie.name) {
                        COOKIE_ERROR_MESSAGE -> {
                            // Flag 0 is Base64.DEFAULT, and the decoded bytes become a String in
                            // the platform default charset.
                            val errorMessage = String(Base64.decode(cookie.value, 0))
                            finishWithResult(Intent().putExtra(EXTRAS_ERROR, errorMessage))
                            // The loop stops at the first recognised cookie, so header order
                            // decides which outcome wins if both are present.
                            break
                        }
                        COOKIE_SESSION_TOKEN -> {
                            val token: String = cookie.value
                            finishWithResult(Intent().putExtra(EXTRAS_TOKEN, token))
                            break
                        }
                    }
                }
            }
            super.onPageFinished(view, url)
        }
    }

    private fun finishWithResult(intent: Intent) {
        // Both success and error use RESULT_OK, so the caller must check whether EXTRAS_TOKEN or
        // EXTRAS_ERROR is present.
        setResult(Activity.RESULT_OK, intent)
        this@MicrosoftLoginActivity.finish()
    }
}
