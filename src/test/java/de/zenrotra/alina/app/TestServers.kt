/*
 * Keeps one API stub per test JVM, started lazily on a free port, together with helpers that point
 * the app's preferences at it and sign accounts in, and a polling wait that runs the main looper.
 */
package de.zenrotra.alina.app

import android.content.Context
import android.os.Looper
import java.nio.file.Path
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub

/**
 * The API stub, started once in-process, and the waits that the tests share. The XMPP server is
 * prosody, started beforehand by xmpp-server.sh.
 */
object TestServers {
    val stub = ApiStub(Path.of("stubs/api-data.properties"))
    /**
     * Port 0 lets the system choose a free port; lazy starts the server on first use only, and
     * start returns the base URL including its path.
     */
    private val apiBase by lazy { stub.start(0) }

    fun context(): Context = RuntimeEnvironment.getApplication()

    fun prefs() = context().getSharedPreferences(CallBackgroundRuntime.PREFS_NAME, Context.MODE_PRIVATE)

    /** Points the app at the stub and stores a token of the given account, or none for null. */
    fun useStub(email: String? = null, password: String? = null): String? {
        prefs().edit().putString(MainActivity.KEY_API_BASE, apiBase).apply()
        val token = email?.let {
            MainActivity.requestJson("$apiBase/login", null, org.json.JSONObject().put("email", it).put("password", password))
                .getString("token")
        }
        // A null token is also written, and SharedPreferences treats a null string as removing the
        // key, so useStub() leaves the app signed out.
        prefs().edit().putString(CallBackgroundRuntime.KEY_AUTH_TOKEN, token).apply()
        return token
    }

    /** A connected XmppChatClient of the stub's account name (alice or bob); stores its token. */
    fun xmppClient(name: String): XmppChatClient = XmppChatClient(context(), "test").apply {
        configure(MainActivity.loadXmppBootstrap(context(), useStub("$name@example.com", "$name-secret")!!))
        connectIfNeeded()
    }

    /** Runs the main looper until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The condition is checked before the deadline is, so a condition that becomes true at the
        // last idle still passes.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(25)
        }
    }
}
