/*
 * Robolectric tests drive MainActivity against the API stub and an XMPP server, covering sign-in,
 * the presence heartbeat, slider autosave, the background-service setting and chat. Each test
 * first stores an API base and token through useStub or xmppClient, then calls launch, which
 * records the controller so destroy can tear every screen down afterwards. Results come from
 * background work, so every wait goes through waitFor, which idles the main looper. startedActions
 * empties Robolectric's queue of started services, so each call sees only the starts made since
 * the previous call.
 */
package de.zenrotra.alina.app

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import de.zenrotra.alina.app.TestServers.context
import de.zenrotra.alina.app.TestServers.prefs
import de.zenrotra.alina.app.TestServers.stub
import de.zenrotra.alina.app.TestServers.useStub
import de.zenrotra.alina.app.TestServers.waitFor
import de.zenrotra.alina.app.TestServers.xmppClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() takes the activity through create, start and resume, so its views and sign-in state
     * exist when get() returns it; a null intent opens it as a plain launch would.
     */
    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { launched += it }.setup().get()

    /** Destroying the screens disconnects their XMPP clients. */
    @After
    fun destroy() = launched.forEach { it.pause().stop().destroy() }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Children come in layout order, and each slider adds a label, a SeekBar and a value, so index
     * 1 is the first slider's SeekBar and index 2 its value label.
     */
    private fun MainActivity.sliders() = findViewById<LinearLayout>(R.id.profileFormContainer).let { form ->
        (0 until form.childCount).map(form::getChildAt)
    }

    /**
     * nextStartedService removes the next queued intent and gives null when none is left, which
     * ends the sequence, so every call drains the queue.
     */
    private fun startedActions() = generateSequence { shadowOf(context() as android.app.Application).nextStartedService }
        .map { it.action }.toList()

    /** alice's MainActivity, opened on the chat with bob as a message notification opens it. */
    private fun openChat(): MainActivity {
        useStub("alice@example.com", "alice-secret")
        val intent = Intent(context(), MainActivity::class.java).setAction(CallBackgroundRuntime.ACTION_OPEN_CHAT)
            .putExtra(CallBackgroundRuntime.EXTRA_PARTNER_JID, "bob@localhost")
        // The tests read chat lines only after chatsStatus is empty, which they take as the
        // history being shown.
        return launch(intent).also { activity -> waitFor("the history") { activity.text(R.id.chatsStatus).isEmpty() } }
    }

    /**
     * Every child is cast to TextView, and each line splits on " · " into sender, time and text.
     */
    private fun MainActivity.chatLines() = findViewById<LinearLayout>(R.id.chatsContainer).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun startShowsSignIn() {
        // With no account, useStub stores no token, so the activity starts signed out.
        useStub()
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dashboardWrap).visibility)
    }

    @Test
    fun signIn() {
        useStub()
        val activity = launch()
        val login = activity.findViewById<View>(R.id.loginButton)
        activity.findViewById<TextView>(R.id.emailInput).text = "alice@example.com"
        // Only the e-mail is filled in, so the message shows at once, without a request or a wait.
        login.performClick()
        assertEquals("Please enter your e-mail and password.", activity.text(R.id.statusText))

        activity.findViewById<TextView>(R.id.passwordInput).text = "wrong"
        login.performClick()
        waitFor("the refusal") { activity.text(R.id.statusText) == "Wrong e-mail or password." }
        assertNull(activity.authToken)

        activity.findViewById<TextView>(R.id.passwordInput).text = "alice-secret"
        login.performClick()
        waitFor("the sliders") { activity.sliders().isNotEmpty() }
        assertTrue(activity.authToken!!.isNotBlank())
        // Signing in starts the background service exactly once.
        assertEquals(listOf(CallBackgroundRuntime.ACTION_START), startedActions())
        assertEquals(View.GONE, login.visibility)
        // Openness and humor are sliders, age (max 99) is not: a label, a SeekBar and a value each.
        assertEquals(listOf("Openness", "0.50", "Humor", "0.00"),
            activity.sliders().filter { it !is SeekBar }.map { (it as TextView).text.toString() })
    }

    @Test
    fun heartbeatPingsWhileSignedIn() {
        // Taken before useStub, so that only a /me call made by the task can leave lastSeen not
        // before it.
        val before = java.time.Instant.now()
        useStub("bob@example.com", "bob-secret")
        val activity = launch()
        val task = PresenceHeartbeatTask(activity)
        task.run()
        // lastSeen is null until the first /me, and null == false is false, so the wait continues
        // until the stub records a call.
        waitFor("/me") { stub.lastSeen("bob@example.com")?.isBefore(before) == false }
        assertTrue(activity.presenceHeartbeatHandler.hasCallbacks(task))

        // With the token gone and the pending callback removed, a run must not post itself again,
        // so the heartbeat stops once signed out.
        prefs().edit().remove(CallBackgroundRuntime.KEY_AUTH_TOKEN).apply()
        activity.presenceHeartbeatHandler.removeCallbacks(task)
        task.run()
        assertFalse(activity.presenceHeartbeatHandler.hasCallbacks(task))
    }

    @Test
    fun sliderMoveAutosaves() {
        useStub("bob@example.com", "bob-secret")
        val activity = launch()
        waitFor("the sliders") { activity.sliders().isNotEmpty() }
        // The stub hands out its live map for bob and saves write into that same map, so saved
        // shows later saves without a new lookup.
        val saved = stub.profileValues("bob@example.com")
        val openness = activity.sliders()[1] as SeekBar
        val label = activity.sliders()[2] as TextView
        val start = saved.getValue("openness")

        // Two steps move the value by 0.1, so one step is 0.05: from 0.50 the label reads
        // formatSliderValue(0.6) at once. A change set from code is not saved, though, even after
        // two idle seconds and time for a request to arrive.
        openness.progress = openness.progress + 2
        assertEquals(activity.formatSliderValue(start + 0.1), label.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(300)
        assertEquals(start, saved.getValue("openness"), 1e-9)

        // A key press is a user change of one step, to start + 0.15 (0.65 from 0.50), and this
        // change is saved.
        openness.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(activity.formatSliderValue(start + 0.15), label.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("the save") { activity.text(R.id.profileFormStatus) == "Saved" }
        assertEquals(start + 0.15, saved.getValue("openness"), 1e-9)
    }

    @Test
    fun backgroundSettingStartsAndStopsTheService() {
        useStub("bob@example.com", "bob-secret")
        val activity = launch()
        // Drains the starts queued during launch, so the later lists hold only the actions caused
        // by the clicks.
        startedActions()
        val box = activity.findViewById<LinearLayout>(R.id.settingsContainer).getChildAt(0) as CheckBox
        assertTrue(box.isChecked)
        box.performClick()
        assertFalse(CallBackgroundRuntime.isEnabled(activity))
        assertEquals(listOf(CallBackgroundRuntime.ACTION_STOP), startedActions())
        box.performClick()
        assertEquals(listOf(CallBackgroundRuntime.ACTION_START), startedActions())
    }

    @Test
    fun chatShowsHistoryThenLiveMessages() {
        // The unique tag picks out this run's messages from history the server may keep from
        // earlier runs.
        val tag = System.nanoTime()
        val bob = xmppClient("bob")
        val alice = xmppClient("alice")
        bob.sendMessage("alice@localhost", "first $tag")
        // Times show whole seconds, so the sleeps give each message and the opening a second of
        // its own.
        Thread.sleep(1100)
        alice.sendMessage("bob@localhost", "second $tag")
        Thread.sleep(1100)
        alice.disconnect()
        // This is the same fixed-width format as the line times, so string order equals time
        // order, as in "12:00:01" < "12:00:02" < "12:00:03".
        val opened = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val activity = openChat()
        assertEquals("bob@localhost", activity.text(R.id.chatsTitle))
        // Older messages may come first, so only the last two are checked; alice's own message
        // shows "You" as its sender.
        val (first, second) = activity.chatLines().takeLast(2).map { it.split(" · ") }
        assertEquals(listOf("bob@localhost", "first $tag"), listOf(first[0], first[2]))
        assertEquals(listOf("You", "second $tag"), listOf(second[0], second[2]))
        assertTrue(first[1] < second[1] && second[1] < opened)

        bob.sendMessage("alice@localhost", "live $tag")
        waitFor("the live message") { activity.chatLines().last().endsWith("live $tag") }
        bob.disconnect()
    }

    @Test
    fun chatSendsMessages() {
        val bob = xmppClient("bob")
        // The listener runs on the client's thread while the test reads the list, so the list must
        // be thread-safe.
        val received = CopyOnWriteArrayList<String>()
        bob.setIncomingListener { received += it.body }
        val activity = openChat()
        val input = activity.findViewById<TextView>(R.id.chatMessageInput)
        val lines = activity.chatLines().size
        input.text = "  "
        activity.findViewById<View>(R.id.chatSendButton).performClick()
        // Half a second plus idling would let a sent line appear, so an unchanged count shows that
        // whitespace-only input is not sent.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(lines, activity.chatLines().size)

        input.text = "Hi Bob"
        activity.findViewById<View>(R.id.chatSendButton).performClick()
        waitFor("the sent line") { input.text.isEmpty() }
        assertTrue(activity.chatLines().last().endsWith("Hi Bob"))
        // Exactly one message arrives, so the blank input never reached bob either.
        waitFor("bob's copy") { received == listOf("Hi Bob") }
        bob.disconnect()
    }
}
