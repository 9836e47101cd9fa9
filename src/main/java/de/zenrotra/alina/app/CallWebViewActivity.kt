/*
 * Shows a call page full-screen in a WebView with a round end-call button, and holds the device in
 * communication audio mode while the activity lives. onCreate prepares audio, builds the WebView
 * and its clients, and loads the URL from EXTRA_CALL_URL; onDestroy undoes each step. Page camera
 * and microphone requests are mapped to Android permissions. They are granted at once if already
 * held; otherwise the request is parked in pendingPermissionRequest while the system dialog runs,
 * then rechecked. Both the button and back go through requestCallClose, which asks the page to end
 * the call and finishes after three seconds unless the page calls closeCall first.
 */
package de.zenrotra.alina.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class CallWebViewActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_CALL_URL = "call_url"
    }

    private lateinit var webView: WebView
    private val audioManager by lazy { getSystemService(AudioManager::class.java) }
    /**
     * The same listener object is passed to abandonAudioFocus, releasing the focus requested with
     * it.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { }
    private val closeHandler = Handler(Looper.getMainLooper())
    /**
     * Saved before switching modes and restored in releaseCallAudio, so leaving the call returns
     * audio to its earlier mode.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started. The callback ignores the result map and rechecks each
     * permission itself.
     */
    private val mediaPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val request = pendingPermissionRequest
            // Cleared before resolving, so onDestroy or a later request cannot deny a request that
            // has already been answered.
            pendingPermissionRequest = null
            request?.let(::resolveWebMediaPermission)
        }
    /**
     * The isFinishing guard skips a second finish if closeCall already ended the activity.
     */
    private val closeFallback = Runnable { if (!isFinishing) finish() }
    /**
     * Never reset, so repeated taps or back presses send one close message and post one fallback.
     */
    private var closeRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prepareCallAudio()
        val callUrl = intent.getStringExtra(EXTRA_CALL_URL).orEmpty()
        val root = FrameLayout(this)
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowContentAccess = true
            settings.allowFileAccess = false
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val target = request?.url?.toString().orEmpty()
                    // Returning true cancels the navigation. Only https URLs on the expected host
                    // load in this WebView; a plain http link to the same host is blocked.
                    return !isTrustedCallUrl(target)
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // The whole decision runs on the UI thread, where the launcher callback and
                    // onDestroy also touch pendingPermissionRequest.
                    runOnUiThread {
                        val origin = request.origin.toString()
                        if (!isTrustedCallUrl(origin)) {
                            request.deny()
                            return@runOnUiThread
                        }
                        // Only audio/video capture can be mapped; anything else is refused.
                        val requiredPermissions = request.resources
                            .mapNotNull { androidPermissionForWebResource(it) }
                            .distinct()
                        // A mismatch means some resource had no mapping. For example, audio plus
                        // protected-media gives one permission for two resources, so the whole
                        // request is denied.
                        if (requiredPermissions.size != request.resources.size) {
                            request.deny()
                            return@runOnUiThread
                        }
                        val missingPermissions = requiredPermissions.filter { permission ->
                            ContextCompat.checkSelfPermission(this@CallWebViewActivity, permission) !=
                                PackageManager.PERMISSION_GRANTED
                        }
                        if (missingPermissions.isEmpty()) {
                            request.grant(request.resources)
                        } else {
                            // Only one request can wait; an earlier unanswered one is denied
                            // before it is replaced.
                            pendingPermissionRequest?.deny()
                            pendingPermissionRequest = request
                            mediaPermissionLauncher.launch(missingPermissions.toTypedArray())
                        }
                    }
                }
            }
            // The bridge is exposed to whatever page is loaded, so closeCall checks the current
            // URL itself.
            addJavascriptInterface(NativeCallBridge(), "PVAndroidCall")
        }
        root.addView(webView)

        val closeButton = TextView(this).apply {
            text = "📞"
            textSize = 24f
            gravity = Gravity.CENTER
            contentDescription = "End call"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xCC9B2C2C.toInt())
            }
            setTextColor(0xFFFFFFFF.toInt())
            setOnClickListener { requestCallClose() }
        }
        root.addView(
            closeButton,
            FrameLayout.LayoutParams(dp(56), dp(56), Gravity.TOP or Gravity.END).apply {
                topMargin = dp(18)
                rightMargin = dp(18)
            },
        )
        setContentView(root)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = requestCallClose()
            },
        )
        // A missing or blank extra leaves the WebView empty; closing then finds no matching URL
        // and finishes at once.
        if (callUrl.isNotBlank()) webView.loadUrl(callUrl)
    }

    override fun onDestroy() {
        closeHandler.removeCallbacks(closeFallback)
        // Denying here gives the page an answer instead of leaving its request open after the
        // activity is gone.
        pendingPermissionRequest?.deny()
        pendingPermissionRequest = null
        webView.removeJavascriptInterface("PVAndroidCall")
        webView.destroy()
        releaseCallAudio()
        super.onDestroy()
    }

    private fun prepareCallAudio() {
        previousAudioMode = audioManager.mode
        audioManager.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
        )
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    private fun releaseCallAudio() {
        audioManager.mode = previousAudioMode
        audioManager.abandonAudioFocus(audioFocusListener)
    }

    private fun androidPermissionForWebResource(resource: String): String? = when (resource) {
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
        else -> null
    }

    private fun resolveWebMediaPermission(request: PermissionRequest) {
        // The check fails for any unmapped resource. A partial grant, such as the microphone
        // allowed but the camera refused, denies the whole request.
        val hasAll = request.resources.all { resource ->
            val androidPermission = androidPermissionForWebResource(resource) ?: return@all false
            ContextCompat.checkSelfPermission(this, androidPermission) ==
                PackageManager.PERMISSION_GRANTED
        }
        if (hasAll) {
            request.grant(request.resources)
        } else {
            request.deny()
        }
    }

    private fun requestCallClose() {
        if (closeRequested) return
        closeRequested = true
        // If the WebView was never created, or the current page does not match, the activity
        // finishes immediately without asking the page.
        if (::webView.isInitialized) {
            val currentUrl = webView.url.orEmpty()
            if (isTrustedCallUrl(currentUrl)) {
                // Let the page end the call itself; finish anyway if it does not respond in time.
                webView.evaluateJavascript(
                    "window.postMessage({type:'pv-call-parent-close'}, window.location.origin);",
                    null,
                )
                // A 3000 ms fallback is posted; closeCall removes it when the page answers first.
                closeHandler.postDelayed(closeFallback, 3_000)
                return
            }
        }
        finish()
    }

    private fun isTrustedCallUrl(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        // The scheme and host must match exactly, and the port is not part of host, so a subdomain
        // fails while an explicit port passes. An empty string has no scheme and fails.
        return uri.scheme == "https" && uri.host == "app-service.example"
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(56) gives 154 and dp(18) gives 49
     * (from 49.5).
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private inner class NativeCallBridge {
        @JavascriptInterface
        fun closeCall() {
            // JavaScript-interface calls arrive on a WebView background thread, so reading
            // webView.url and finishing are moved to the UI thread.
            runOnUiThread {
                val currentUrl = webView.url.orEmpty()
                if (!isTrustedCallUrl(currentUrl)) return@runOnUiThread
                closeHandler.removeCallbacks(closeFallback)
                finish()
            }
        }
    }
}
