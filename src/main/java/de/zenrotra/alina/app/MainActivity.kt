/*
 * Serves as the app's one screen: sign-in, a profile form of sliders, and a chat view, only one
 * shown at a time through showPart. Every server call goes through the companion's requestJson on
 * a worker thread and returns to the UI through runOnUiThread; the companion is also used by
 * CallBackgroundService to fetch the XMPP account data. The stored auth token in shared
 * preferences decides what is shown and whether the presence heartbeat and background service run.
 * Intents with the open-chat or accept action arrive from notifications through onCreate or
 * onNewIntent. Slider moves fill profileSliderValues and schedule a debounced save of the whole
 * map.
 */
package de.zenrotra.alina.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        const val KEY_API_BASE = "api_base"
        const val CALL_PAGE_URL = "https://app-service.example/call/"
        private const val AUTOSAVE_DELAY_MS = 800L

        /**
         * The stored API base wins; without one the built-in default from CallBackgroundRuntime is
         * used.
         */
        fun apiBaseOf(context: Context): String =
            context.getSharedPreferences(CallBackgroundRuntime.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_API_BASE, null) ?: CallBackgroundRuntime.API_BASE

        /**
         * The app's one HTTP helper: a GET, or a POST of body, with the Bearer token when there is
         * one. Returns the answer's JSON object; an answer that is not 2xx throws with the server's
         * message.
         */
        fun requestJson(url: String, token: String?, body: JSONObject? = null): JSONObject {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = connection.responseCode
                // Only 2xx answers are read from inputStream; any other code reads errorStream,
                // which can be null when the server sent no body.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A body that is not a JSON object becomes an empty object, so a 2xx answer with
                // such a body returns an empty object rather than throwing here.
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                // For example, a 401 with the body {"message":"Bad token"} throws IOException("Bad
                // token"), while a 500 with no body throws IOException("HTTP 500").
                if (code !in 200..299) throw IOException(json.optString("message").ifBlank { "HTTP $code" })
                return json
            } finally {
                // Runs on both the return and the throw, so the connection is released either way.
                connection.disconnect()
            }
        }

        fun loadXmppBootstrap(context: Context, token: String): XmppBootstrap {
            val json = requestJson("${apiBaseOf(context)}/xmpp", token)
            // jid, username, password, domain, host and port are required, and a missing one
            // throws JSONException. security falls back to an empty string, signalingNamespace to
            // a fixed value, and callEnabled to false.
            return XmppBootstrap(
                jid = json.getString("jid"),
                username = json.getString("username"),
                password = json.getString("password"),
                domain = json.getString("domain"),
                host = json.getString("host"),
                port = json.getInt("port"),
                security = json.optString("security"),
                signalingNamespace = json.optString("signaling_namespace").ifBlank { "urn:zenrotra:call:1" },
                callEnabled = json.optBoolean("call_enabled"),
            )
        }
    }

    private val prefs by lazy { getSharedPreferences(CallBackgroundRuntime.PREFS_NAME, MODE_PRIVATE) }
    /**
     * Read on every access, so a token written after sign-in is seen at once without caching.
     */
    val authToken: String?
        get() = prefs.getString(CallBackgroundRuntime.KEY_AUTH_TOKEN, null)
    val apiBase: String
        get() = apiBaseOf(this)
    /**
     * Public so PresenceHeartbeatTask can reach the same handler.
     */
    val presenceHeartbeatHandler = Handler(Looper.getMainLooper())
    /**
     * Posted on resume and after sign-in, and removed on pause, so it runs only while the screen
     * is in front.
     */
    private val presenceHeartbeat = PresenceHeartbeatTask(this)
    /**
     * Holds the current value per field key; saveProfile sends the whole map, and showProfile
     * empties it before rebuilding the form.
     */
    val profileSliderValues = mutableMapOf<String, Double>()
    private val autosaveHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks in scheduleProfileAutosave and onDestroy
     * finds the pending save.
     */
    private val profileAutosave = Runnable { saveProfile() }

    private val statusText by lazy { findViewById<TextView>(R.id.statusText) }
    private val emailInput by lazy { findViewById<EditText>(R.id.emailInput) }
    private val passwordInput by lazy { findViewById<EditText>(R.id.passwordInput) }
    private val loginButton by lazy { findViewById<Button>(R.id.loginButton) }
    private val dashboardWrap by lazy { findViewById<View>(R.id.dashboardWrap) }
    private val profileFormContainer by lazy { findViewById<LinearLayout>(R.id.profileFormContainer) }
    private val profileFormStatus by lazy { findViewById<TextView>(R.id.profileFormStatus) }
    private val chatsWrap by lazy { findViewById<View>(R.id.chatsWrap) }
    private val chatsTitle by lazy { findViewById<TextView>(R.id.chatsTitle) }
    private val chatsStatus by lazy { findViewById<TextView>(R.id.chatsStatus) }
    private val chatsContainer by lazy { findViewById<LinearLayout>(R.id.chatsContainer) }
    private val chatMessageInput by lazy { findViewById<EditText>(R.id.chatMessageInput) }

    private var chatClient: XmppChatClient? = null
    private var chatPartner: String? = null
    private val chatMessages = mutableListOf<XmppChatMessage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        loginButton.setOnClickListener { signIn() }
        findViewById<Button>(R.id.chatSendButton).setOnClickListener { sendChatMessage() }
        findViewById<LinearLayout>(R.id.settingsContainer).addView(CheckBox(this).apply {
            text = "Take calls and messages in the background"
            isChecked = CallBackgroundRuntime.isEnabled(this@MainActivity)
            // The choice is stored before the service is started or stopped, so later reads of
            // isEnabled agree with the box.
            setOnCheckedChangeListener { _, checked ->
                prefs.edit().putBoolean(CallBackgroundRuntime.KEY_BACKGROUND_SERVICE_ENABLED, checked).apply()
                if (checked) {
                    CallBackgroundRuntime.start(this@MainActivity)
                } else {
                    CallBackgroundRuntime.stop(this@MainActivity)
                }
            }
        })
        // Chooses the part before handleIntent runs, so an open-chat intent can still replace it
        // with the chat view.
        if (authToken.isNullOrBlank()) showPart(null) else showSignedIn()
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the one that first created the
        // activity.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        CallBackgroundRuntime.uiVisible = true
        // A signed-out screen sends no heartbeat.
        if (!authToken.isNullOrBlank()) startPresenceHeartbeat()
    }

    override fun onPause() {
        // Cleared before the heartbeat stops, so from here the service notifies chat messages
        // itself.
        CallBackgroundRuntime.uiVisible = false
        stopPresenceHeartbeat()
        super.onPause()
    }

    override fun onDestroy() {
        // A pending debounced save is dropped when the activity goes away.
        autosaveHandler.removeCallbacks(profileAutosave)
        // The disconnect may block on the network, so it runs on its own thread.
        chatClient?.let { client -> thread { client.disconnect() } }
        super.onDestroy()
    }

    fun getJson(url: String, token: String): JSONObject = requestJson(url, token)

    fun stopPresenceHeartbeat() {
        presenceHeartbeatHandler.removeCallbacks(presenceHeartbeat)
    }

    private fun startPresenceHeartbeat() {
        // Removing first keeps at most one heartbeat queued, however often the screen resumes.
        stopPresenceHeartbeat()
        presenceHeartbeatHandler.post(presenceHeartbeat)
    }

    /**
     * Locale.US fixes the decimal point, so 0.5 always shows as "0.50".
     */
    fun formatSliderValue(value: Double): String = String.format(Locale.US, "%.2f", value)

    /**
     * Each later move restarts the wait, so one save follows a series of moves.
     */
    fun scheduleProfileAutosave() {
        // For example, moves at 0 ms and 500 ms leave a single save at 1300 ms.
        autosaveHandler.removeCallbacks(profileAutosave)
        autosaveHandler.postDelayed(profileAutosave, AUTOSAVE_DELAY_MS)
    }

    /**
     * null shows the sign-in part; otherwise the given part shows alone.
     */
    private fun showPart(part: View?) {
        // The sign-in fields show only when no part is given.
        for (view in listOf(emailInput, passwordInput, loginButton)) {
            view.visibility = if (part == null) View.VISIBLE else View.GONE
        }
        for (view in listOf(dashboardWrap, chatsWrap)) {
            view.visibility = if (view == part) View.VISIBLE else View.GONE
        }
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            CallBackgroundRuntime.ACTION_OPEN_CHAT -> {
                val partner = intent.getStringExtra(CallBackgroundRuntime.EXTRA_PARTNER_JID)
                if (!partner.isNullOrBlank() && !authToken.isNullOrBlank()) openChat(partner)
            }
            CallBackgroundRuntime.ACTION_ACCEPT -> acceptCall(intent)
        }
    }

    /**
     * Empty fields are reported without a request; the password is not trimmed.
     */
    private fun signIn() {
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (email.isBlank() || password.isBlank()) {
            statusText.text = "Please enter your e-mail and password."
            return
        }
        statusText.text = "Signing in…"
        val url = "$apiBase/login"
        val body = JSONObject().put("email", email).put("password", password)
        thread {
            // A successful answer without a token throws in getString and is reported like a
            // failed request.
            val result = runCatching { requestJson(url, null, body).getString("token") }
            runOnUiThread {
                result.onSuccess { token ->
                    prefs.edit().putString(CallBackgroundRuntime.KEY_AUTH_TOKEN, token).apply()
                    statusText.text = ""
                    // On Android 13 and later, notifications need this permission before the
                    // background service's notifications can appear.
                    requestNotificationPermission()
                    startPresenceHeartbeat()
                    // Starts the background service so calls and messages also arrive once this
                    // screen is left.
                    CallBackgroundRuntime.start(this)
                    showSignedIn()
                }.onFailure { statusText.text = it.message }
            }
        }
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), 1)
        }
    }

    private fun showSignedIn() {
        // The dashboard shows at once; the profile fills in when the request answers.
        showPart(dashboardWrap)
        val token = authToken ?: return
        val url = "$apiBase/profile"
        thread {
            val result = runCatching { getJson(url, token) }
            runOnUiThread {
                // A failed request leaves the form empty and shows the error in the form's status
                // line.
                result.onSuccess(::showProfile).onFailure { profileFormStatus.text = it.message }
            }
        }
    }

    private fun showProfile(json: JSONObject) {
        profileFormContainer.removeAllViews()
        profileSliderValues.clear()
        // A missing fields array gives an empty form; only fields reporting isSlider get views.
        val fields = json.optJSONArray("fields") ?: JSONArray()
        for (index in 0 until fields.length()) {
            val item = fields.getJSONObject(index)
            val options = item.optJSONArray("options") ?: JSONArray()
            val field = ProfileField(
                key = item.getString("key"),
                label = item.optString("label"),
                type = item.optString("type"),
                options = (0 until options.length()).map {
                    val option = options.getJSONObject(it)
                    FieldOption(option.optString("value"), option.optString("label"))
                },
                rows = item.optInt("rows"),
                readOnly = item.optBoolean("readonly"),
                min = item.optDouble("min"),
                max = item.optDouble("max"),
                step = item.optDouble("step"),
            )
            // A field without a value starts at its minimum.
            if (field.isSlider) addSlider(field, item.optDouble("value", field.min))
        }
    }

    private fun addSlider(field: ProfileField, value: Double) {
        val valueLabel = TextView(this)
        // For example, min 0, max 1 and step 0.25 give 4 steps, and a value of 0.6 becomes
        // progress round(2.4) = 2.
        val steps = ((field.max - field.min) / field.step).roundToInt()
        val seekBar = SeekBar(this)
        seekBar.max = steps
        val listener = SliderChangeListener(field.min, field.step, field.max, this, field, valueLabel)
        seekBar.setOnSeekBarChangeListener(listener)
        profileFormContainer.addView(TextView(this).apply { text = field.label })
        profileFormContainer.addView(seekBar)
        profileFormContainer.addView(valueLabel)
        // Values outside the range are clamped, so one below min shows as progress 0 and one above
        // max as steps.
        val progress = ((value - field.min) / field.step).roundToInt().coerceIn(0, steps)
        seekBar.progress = progress
        // A progress of 0 is no change, so the SeekBar does not report it.
        if (progress == 0) listener.onProgressChanged(seekBar, 0, false)
    }

    private fun saveProfile() {
        val token = authToken ?: return
        val url = "$apiBase/profile"
        // toMap copies the values on the main thread, so moves made while the request runs do not
        // change the body being sent.
        val body = JSONObject().put("values", JSONObject(profileSliderValues.toMap()))
        thread {
            val result = runCatching { requestJson(url, token, body) }
            // Shows "Saved" on success, or otherwise the request's error message.
            runOnUiThread { profileFormStatus.text = result.fold({ "Saved" }, { it.message }) }
        }
    }

    private fun openChat(partner: String) {
        // Resetting the partner and list first keeps messages of the previous chat out of the new
        // one.
        chatPartner = partner
        chatMessages.clear()
        chatsContainer.removeAllViews()
        chatsTitle.text = partner
        chatsStatus.text = "Loading…"
        showPart(chatsWrap)
        // Without a token the chat view stays at "Loading…".
        val token = authToken ?: return
        // One client is kept for the activity's life and reconfigured on each open.
        val client = chatClient ?: XmppChatClient(this).also { chatClient = it }
        // The listener checks chatPartner when the message arrives, so after switching chats,
        // messages from the old partner are not shown.
        client.setIncomingListener { message ->
            runOnUiThread { if (message.partnerJid == chatPartner) addChatMessages(listOf(message)) }
        }
        thread {
            val result = runCatching {
                client.configure(loadXmppBootstrap(this, token))
                client.loadConversation(partner, partner)
            }
            runOnUiThread {
                result.onSuccess {
                    chatsStatus.text = ""
                    addChatMessages(it)
                }.onFailure { chatsStatus.text = it.message }
            }
        }
    }

    private fun addChatMessages(messages: List<XmppChatMessage>) {
        chatMessages += messages
        // The whole list is sorted again after each addition, so late or out-of-order messages
        // still land by the comparator's order, and all rows are rebuilt.
        chatMessages.sortWith(SentAtComparator())
        chatsContainer.removeAllViews()
        for (message in chatMessages) {
            chatsContainer.addView(TextView(this).apply {
                text = "${message.senderName} · ${message.sentAt} · ${message.body}"
            })
        }
    }

    private fun sendChatMessage() {
        val partner = chatPartner ?: return
        val client = chatClient ?: return
        val body = chatMessageInput.text.toString().trim()
        if (body.isBlank()) return
        thread {
            val result = runCatching { client.sendMessage(partner, body) }
            runOnUiThread {
                result.onSuccess {
                    addChatMessages(listOf(it))
                    // The input is cleared only after a successful send, so on failure the text
                    // stays for another try.
                    chatMessageInput.setText("")
                }.onFailure { chatsStatus.text = it.message }
            }
        }
    }

    private fun acceptCall(intent: Intent) {
        // The ringing notification goes away as soon as the call is taken.
        CallBackgroundRuntime.clearIncomingNotification(this)
        // Missing extras become empty parameters; the Uri builder encodes values, so "@" in a JID
        // becomes "%40".
        val callUrl = Uri.parse(CALL_PAGE_URL).buildUpon()
            .appendQueryParameter("sid", intent.getStringExtra(CallBackgroundRuntime.EXTRA_SESSION_ID).orEmpty())
            .appendQueryParameter("partner", intent.getStringExtra(CallBackgroundRuntime.EXTRA_SENDER_JID).orEmpty())
            .build()
        startActivity(
            Intent(this, CallWebViewActivity::class.java)
                .putExtra(CallWebViewActivity.EXTRA_CALL_URL, callUrl.toString()),
        )
    }
}
