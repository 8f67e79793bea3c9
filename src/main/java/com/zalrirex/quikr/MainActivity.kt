/*
 * Shows one full-screen WebView that opens a fixed start URL and keeps every http or https link
 * inside it. Other links go to installed apps: launched directly when the package check passes, or
 * else parsed as an intent URI and started only if an activity can handle it. The Back key steps
 * back through WebView history and closes the activity once there is none. mWebView is assigned
 * only when the layout supplies the webview view; otherwise an error dialog offers only an exit.
 */
package com.zalrirex.quikr

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.net.URISyntaxException

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in configureWebView only after the view lookup succeeds, and read again by
     * onKeyDown.
     */
    lateinit var mWebView: WebView
    val goZefoURL = "https://www.storefront.example/"
    val errorTitle = "Oops !!"
    val errorMessage = "Something went wrong"
    val errorButtonText = "Exit"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        configureWebView()
    }

    /**
     * Returns early after showing the dialog when the layout has no webview, leaving settings and
     * the start load undone.
     */
    fun configureWebView() {
        val webView: WebView? = findViewById<WebView?>(R.id.webview)
        if (webView != null) {
            mWebView = webView
        } else {
            handleWebViewError()
            return
        }
        mWebView.getSettings().setAllowContentAccess(false)
        mWebView.getSettings().setAllowFileAccess(false)
        mWebView.getSettings().setBuiltInZoomControls(false)
        mWebView.getSettings().setDisplayZoomControls(false)
        mWebView.getSettings().setJavaScriptEnabled(true)
        mWebView.getSettings().setDomStorageEnabled(true)
        mWebView.setHorizontalScrollBarEnabled(true)
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        mWebView.setWebViewClient(object : WebViewClient() {
            // Always returns true, so the WebView never loads a URL by itself; network URLs are
            // loaded again here with loadUrl.
            public override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val pManager: PackageManager = getPackageManager()
                val urlNewString: String = request?.getUrl().toString()
                if (URLUtil.isNetworkUrl(urlNewString)) {
                    view?.loadUrl(urlNewString)
                } else {
                    // The whole URL is passed as the package name, so this is true only when the
                    // URL names an installed package or contains the substring that the helper
                    // maps to a fixed package.
                    if (isPackageInstalled(urlNewString, pManager)) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString)))
                    } else {
                        try {
                            val context = view?.getContext()
                            // Reads the string in intent URI form, such as one starting with
                            // "intent:", rather than as a plain data URI.
                            val intent: Intent? = Intent.parseUri(urlNewString, Intent.URI_INTENT_SCHEME)
                            if (intent != null) {
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                // Clearing the component and the selector leaves the target to be
                                // matched only by action, data and categories.
                                intent.setComponent(null)
                                intent.setSelector(null)
                                view?.stopLoading()
                                // Starting only after a match is found avoids the exception that
                                // startActivity throws when no activity handles the intent.
                                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null && context != null) context.startActivity(
                                    intent
                                )
                            }
                        } catch (e: URISyntaxException) {
                            // Malformed URI, ignored
                        }
                    }
                }
                return true
            }
        })
        mWebView.loadUrl(goZefoURL)
    }

    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only key-down events are handled, so Back is acted on when it is pressed, not when it is
        // released.
        if (event?.getAction() == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack()
                    } else {
                        finish()
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Cancelling is not blocked, so dismissing the dialog leaves the activity open without a
     * loaded page.
     */
    private fun handleWebViewError() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(errorTitle)
        builder.setMessage(errorMessage)
        builder.setNegativeButton(
            errorButtonText,
            { dialog, which -> finish() }
        )
        builder.show()
    }

    /**
     * getPackageInfo with flags 0 throws NameNotFoundException when the package is not installed,
     * which becomes false.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        var packagename = packagename
        // Any URL mentioning WhatsApp is checked against the WhatsApp package
        if (packagename.contains("whatsapp")) packagename = "com.whatsapp"

        try {
            packageManager.getPackageInfo(packagename, 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

    }
}
