/*
 * Tests the call screen that Accept opens: the URL MainActivity builds, which navigations
 * CallWebViewActivity keeps inside its WebView, how it answers the page's media requests, and the
 * three ways a call ends. accept() drives MainActivity with an accept intent and returns the
 * activity intent it started, and start() brings CallWebViewActivity up from that intent. The
 * helpers find the WebView as the first child of the activity's root view group and send fake
 * permission requests through the WebView's chrome client.
 */
package de.zenrotra.alina.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import de.zenrotra.alina.app.TestServers.context
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallWebViewActivityTest {
    private val app get() = context() as Application

    /** The call screen as the Accept of bob's call s1 starts it. */
    private fun accept(): Intent {
        CallBackgroundRuntime.clearIncomingNotification(app)
        val intent = Intent(app, MainActivity::class.java).setAction(CallBackgroundRuntime.ACTION_ACCEPT)
            .putExtra(CallBackgroundRuntime.EXTRA_SESSION_ID, "s1").putExtra(CallBackgroundRuntime.EXTRA_SENDER_JID, "bob@localhost")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return shadowOf(app).nextStartedActivity
    }

    private fun start(intent: Intent) = Robolectric.buildActivity(CallWebViewActivity::class.java, intent).setup()

    private fun CallWebViewActivity.root() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    private fun CallWebViewActivity.webView() = root().getChildAt(0) as WebView

    /**
     * Records how the activity answered: it stays "none" until grant or deny is called.
     */
    private class Request(private val from: String, private vararg val wanted: String) : PermissionRequest() {
        var answer = "none"
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources(): Array<String> = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    private fun CallWebViewActivity.ask(from: String, vararg wanted: String) =
        Request(from, *wanted).also { shadowOf(webView()).webChromeClient.onPermissionRequest(it) }.answer

    @Test
    fun acceptOpensTheCallPage() {
        // The JID in the partner parameter is percent-encoded, with "@" written as "%40".
        val page = "https://app-service.example/call/?sid=s1&partner=bob%40localhost"
        val manager = app.getSystemService(android.app.NotificationManager::class.java)
        manager.notify(CallBackgroundRuntime.INCOMING_NOTIFICATION_ID, android.app.Notification())
        val intent = accept()
        // Accepting removes any incoming-call notification.
        assertNull(shadowOf(manager).getNotification(CallBackgroundRuntime.INCOMING_NOTIFICATION_ID))
        assertEquals(CallWebViewActivity::class.java.name, intent.component!!.className)
        assertEquals(page, intent.getStringExtra(CallWebViewActivity.EXTRA_CALL_URL))

        val webView = start(intent).get().webView()
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        fun blocks(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Another URL on the same page stays in the WebView, while plain http and a lookalike host
        // are taken out of it.
        assertEquals(listOf(false, true, true), listOf("$page&x=1", "http://app-service.example/call/", "https://app-service.example.evil/").map(::blocks))
        // Without a call URL extra, the WebView loads nothing.
        assertNull(shadowOf(start(Intent(app, CallWebViewActivity::class.java)).get().webView()).lastLoadedUrl)
    }

    @Test
    fun mediaRequestsFollowOriginResourcesAndPermissions() {
        val activity = start(accept()).get()
        val trusted = "https://app-service.example"
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val request = Request(trusted, audio, video)
        shadowOf(activity.webView()).webChromeClient.onPermissionRequest(request)
        val asked = shadowOf(activity).lastRequestedPermission
        // A media request first asks for the matching runtime permissions: audio capture needs
        // RECORD_AUDIO and video capture needs CAMERA.
        assertEquals(setOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), asked.requestedPermissions.toSet())
        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        // When the user refuses the runtime permissions, the page's request is denied.
        assertEquals("denied", request.answer)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // With both permissions held, a request from the call origin for audio and video is
        // granted. Adding an unsupported resource denies the whole request, and another origin is
        // denied.
        assertEquals(listOf("granted", "denied", "denied"), listOf(activity.ask(trusted, audio, video),
            activity.ask(trusted, audio, PermissionRequest.RESOURCE_MIDI_SYSEX), activity.ask("https://other.example", audio)))
    }

    @Test
    fun callEndsByButtonBackOrPage() {
        val audio = app.getSystemService(AudioManager::class.java)
        val controller = start(accept())
        val activity = controller.get()
        // While the call screen is open, audio is in communication mode; after destroy it must be
        // back to normal.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // The second child of the root is the end button.
        activity.root().getChildAt(1).performClick()
        assertTrue(shadowOf(activity.webView()).lastEvaluatedJavascript.contains("pv-call-parent-close"))
        // The button first tells the page through JavaScript and finishes only later, so the
        // activity must still be open here.
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)

        // On a page from another origin, back finishes the screen at once.
        val other = start(Intent(app, CallWebViewActivity::class.java).putExtra(CallWebViewActivity.EXTRA_CALL_URL, "https://other.example/")).get()
        other.onBackPressedDispatcher.onBackPressed()
        assertTrue(other.isFinishing)

        val page = start(accept()).get()
        val bridge = shadowOf(page.webView()).getJavascriptInterface("PVAndroidCall")
        // The page itself can end the call through the JavaScript bridge's closeCall method.
        bridge.javaClass.getMethod("closeCall").invoke(bridge)
        assertTrue(page.isFinishing)
    }
}
