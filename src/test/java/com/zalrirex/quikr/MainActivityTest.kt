/*
 * Robolectric tests drive MainActivity's WebView client, back-key handling and failure dialog, and
 * check either which URL the view loaded or which Intent the app started. Link taps are made up
 * and fed straight to the installed client. Each test seeds the shadow package manager with only
 * the handlers it needs, so whether a link resolves depends on that setup. Started intents are
 * read from the shadow application, and each read takes the next recorded start.
 */
package com.zalrirex.quikr

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test instance per method, so every test gets its own fully set up
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * This is a getter, so each read removes the next recorded start and gives null once none
     * remain.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    private val packageManager = shadowOf(activity.packageManager)

    /**
     * This sends a main-frame GET with a user gesture to the client and returns the client's
     * boolean. The view parameter lets a test pass a WebView subclass that records calls.
     */
    private fun tap(url: String, view: WebView = activity.mWebView) =
        shadowOf(activity.mWebView).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * This registers one handler whose filter accepts VIEW with the DEFAULT and BROWSABLE
     * categories for the given scheme. Calling it again reuses the same component.
     */
    private fun handle(scheme: String) {
        val component = ComponentName("com.other", "com.other.Handler")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(scheme)
        })
    }

    /**
     * Only the key-down event is sent, and the test asserts on the returned boolean.
     */
    private fun back() = activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun launchShowsTheStorefront() {
        assertFalse(activity.supportActionBar!!.isShowing)
        val webView = activity.findViewById<WebView>(R.id.webview)!!
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertFalse(settings.allowFileAccess || settings.allowContentAccess)
        assertFalse(settings.builtInZoomControls || settings.displayZoomControls)
        assertEquals("https://www.storefront.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun webLinkLoadsInTheWebView() {
        // A true result and a matching last-loaded URL show the client loads the link itself, and
        // no activity starts.
        assertTrue(tap("https://shop.example/item"))
        assertEquals("https://shop.example/item", shadowOf(activity.mWebView).lastLoadedUrl)
        assertNull(started)
    }

    @Test
    fun whatsappLinkOpensWhatsapp() {
        // Installing this package is what sends the link out of the WebView. Without it, the same
        // tap is dropped.
        packageManager.installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        tap("whatsapp://send?phone=1")
        val intent = started
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("whatsapp://send?phone=1"), intent.data)
    }

    @Test
    fun otherLinkStartsItsResolvedActivityWithoutComponentOrSelector() {
        handle("tel")
        var stopped = false
        // The subclass records stopLoading, which shows the client stops the view it was given
        // before handing the link off.
        assertTrue(tap("tel:555", object : WebView(activity) {
            override fun stopLoading() { stopped = true }
        }))
        val intent = started
        assertEquals(Uri.parse("tel:555"), intent.data)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE) && stopped)
        handle("shop")
        tap("intent://item#Intent;scheme=shop;component=com.evil/.Steal;SEL;action=x;end")
        val named = started
        assertEquals(Uri.parse("shop://item"), named.data)
        assertNull(named.component ?: named.selector)
    }

    @Test
    fun unresolvedOrMalformedLinksAreDropped() {
        // Nothing here resolves, because the package is not installed, no handler is registered
        // for mailto, and the intent URI has an unparsable entry.
        tap("whatsapp://send?phone=1")
        tap("mailto:shop@example.com")
        tap("intent://item#Intent;junk;end")
        assertNull(started)
    }

    @Test
    fun backStepsThroughHistoryThenCloses() {
        // With two entries, the first back returns true and calls goBack once. The second back has
        // no history left, so it finishes the activity.
        shadowOf(activity.mWebView).pushEntryToHistory(activity.goZefoURL)
        shadowOf(activity.mWebView).pushEntryToHistory("https://shop.example/item")
        assertTrue(back())
        assertEquals(1, shadowOf(activity.mWebView).goBackInvocations)
        assertFalse(activity.isFinishing)
        assertTrue(back() && activity.isFinishing)
    }

    @Test
    fun missingWebViewShowsTheExitDialog() {
        // Replacing the content removes the webview id, so configureWebView takes its failure
        // path.
        activity.setContentView(FrameLayout(activity))
        activity.configureWebView()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Oops !!", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Something went wrong", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        val exit = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Exit", exit.text)
        exit.performClick()
        // Idling the main looper runs the posted click work before the test checks that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
