/*
 * Tests CallBackgroundService and the boot receiver under Robolectric against test servers from
 * TestServers. Most tests sign the service in as alice and use a second XmppChatClient for bob,
 * whose received call signals collect in otherSignals. Sign-in and message delivery happen on
 * other threads, so the tests poll with waitFor, and they check absence with fixed sleeps. The
 * @After hook sends the stop action and disconnects bob, so each test must leave service set only
 * when a stop is still due. The last test sends raw call elements through a plain Smack connection
 * to check which ones the client turns into signals.
 */
package de.zenrotra.alina.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import de.zenrotra.alina.app.TestServers.context
import de.zenrotra.alina.app.TestServers.useStub
import de.zenrotra.alina.app.TestServers.waitFor
import de.zenrotra.alina.app.TestServers.xmppClient
import java.util.concurrent.CopyOnWriteArrayList
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.packet.StanzaBuilder
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CallBackgroundServiceTest {
    private val alice = "alice@localhost"
    private val bob = "bob@localhost"
    private val namespace = "urn:zenrotra:call:1"
    private var service: ServiceController<CallBackgroundService>? = null
    private lateinit var other: XmppChatClient
    /**
     * Copy-on-write because the client's listener adds from another thread while the test thread
     * reads.
     */
    private val otherSignals = CopyOnWriteArrayList<XmppCallSignal>()

    private fun notifications() = shadowOf(context().getSystemService(NotificationManager::class.java))

    private fun call(): Notification? = notifications().getNotification(CallBackgroundRuntime.INCOMING_NOTIFICATION_ID)

    /**
     * Feeds an intent through onStartCommand the same way the system would.
     */
    private fun command(intent: Intent) = service!!.withIntent(intent).startCommand(0, 1)

    private fun action(action: String) = Intent(context(), CallBackgroundService::class.java).setAction(action)

    /** Starts the service as alice, with bob as the other member. */
    private fun startSignedIn() {
        other = xmppClient("bob")
        other.setCallSignalListener { otherSignals += it }
        useStub("alice@example.com", "alice-secret")
        service = Robolectric.buildService(CallBackgroundService::class.java).create()
        command(action(CallBackgroundRuntime.ACTION_START))
    }

    /** bob's message, sent again until the service has signed in and posted it. */
    private fun messageNotification(): Notification {
        // With the screen reported hidden, the service posts chat messages rather than skipping
        // them.
        CallBackgroundRuntime.uiVisible = false
        var found: Notification? = null
        waitFor("the message notification") {
            other.sendMessage(alice, "Hello Alice")
            // Gives each try time to arrive and be posted before the notifications are checked
            // again.
            Thread.sleep(300)
            found = notifications().allNotifications.firstOrNull { it.channelId == CallBackgroundRuntime.CHANNEL_MESSAGES }
            found != null
        }
        return found!!
    }

    @After
    fun stop() {
        // Only runs when a test left a service running; tests that already stopped theirs set
        // service to null.
        service?.let { command(action(CallBackgroundRuntime.ACTION_STOP)) }
        if (::other.isInitialized) other.disconnect()
    }

    @Test
    fun startGoesForegroundAndStopStops() {
        useStub()
        // Any token, even an invalid one, is enough for the service to go foreground before
        // sign-in is tried.
        TestServers.prefs().edit().putString(CallBackgroundRuntime.KEY_AUTH_TOKEN, "expired").apply()
        service = Robolectric.buildService(CallBackgroundService::class.java).create()
        command(action(CallBackgroundRuntime.ACTION_START))
        var shadow = shadowOf(service!!.get())
        assertEquals(CallBackgroundRuntime.BACKGROUND_NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        assertEquals(CallBackgroundRuntime.CHANNEL_BACKGROUND, shadow.lastForegroundNotification.channelId)
        // Start creates the background, incoming-call and message channels.
        assertEquals(3, notifications().notificationChannels.size)
        command(action(CallBackgroundRuntime.ACTION_STOP))
        assertTrue(shadow.isForegroundStopped)
        assertTrue(shadow.isStoppedBySelf)

        // The second half runs with no stored token, so the service ends itself once its sign-in
        // thread finds none.
        useStub()
        service = Robolectric.buildService(CallBackgroundService::class.java).create()
        command(action(CallBackgroundRuntime.ACTION_START))
        shadow = shadowOf(service!!.get())
        waitFor("the stop without a token") { shadow.isStoppedBySelf }
        // Already stopped, so the @After hook must not send another stop.
        service = null
    }

    @Test
    fun bootStartsTheServiceForASignedInUser() {
        val app = context() as Application
        val receiver = CallBootReceiver()
        // With no one signed in, boot must not start the service.
        receiver.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        useStub("alice@example.com", "alice-secret")
        // Signed in, but an action other than boot still starts nothing.
        receiver.onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(shadowOf(app).nextStartedService)
        receiver.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(CallBackgroundRuntime.ACTION_START, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun messageWhileNoScreenShowsPostsANotification() {
        startSignedIn()
        val notification = messageNotification()
        assertEquals("Hello Alice", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The title here equals bob's JID, so the sender name shown for this message is the JID.
        assertEquals(bob, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(CallBackgroundRuntime.ACTION_OPEN_CHAT, open.action)
        assertEquals(bob, open.getStringExtra(CallBackgroundRuntime.EXTRA_PARTNER_JID))

        context().getSystemService(NotificationManager::class.java).cancelAll()
        CallBackgroundRuntime.uiVisible = true
        // With the screen visible no notification may appear; since there is nothing to wait for,
        // a fixed sleep is used and the list is checked afterwards.
        other.sendMessage(alice, "Seen on screen")
        Thread.sleep(1500)
        assertTrue(notifications().allNotifications.isEmpty())
    }

    @Test
    fun ringShowsTheCallAndCancelAndRejectClearIt() {
        startSignedIn()
        // Waiting for a message notification proves the service is signed in and has its
        // bootstrap, so the ring below is not lost.
        messageNotification()
        other.sendCallControl(alice, "s1", "ring", namespace)
        waitFor("the incoming call") { call() != null }
        val ring = call()!!
        assertEquals(CallBackgroundRuntime.CHANNEL_INCOMING, ring.channelId)
        assertEquals(bob, ring.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Accept is the first action and Reject the second, matching their order in
        // showIncomingCall.
        val (accept, reject) = ring.actions.map { shadowOf(it.actionIntent) }
        assertTrue(accept.isActivityIntent)
        assertEquals(CallBackgroundRuntime.ACTION_ACCEPT, accept.savedIntent.action)
        assertEquals("s1", accept.savedIntent.getStringExtra(CallBackgroundRuntime.EXTRA_SESSION_ID))
        assertEquals(bob, accept.savedIntent.getStringExtra(CallBackgroundRuntime.EXTRA_SENDER_JID))
        assertTrue(reject.isServiceIntent)

        other.sendCallControl(alice, "s1", "cancel", namespace)
        waitFor("the cancel") { call() == null }

        other.sendCallControl(alice, "s2", "ring", namespace)
        waitFor("the second call") { call() != null }
        val rejectIntent = call()!!.actions[1].actionIntent
        // Replays the Reject button's intent as a start command, as the system would when it is
        // tapped.
        command(shadowOf(rejectIntent).savedIntent)
        waitFor("the reject signal") { otherSignals.any { it.signalType == "reject" } }
        // Only the second call is rejected; the cancelled first call must not have caused a reject
        // signal.
        assertEquals(listOf("s2"), otherSignals.filter { it.signalType == "reject" }.map { it.sessionId })
        assertEquals(alice, otherSignals.last().senderJid)
        waitFor("the cleared call") { call() == null }
    }

    /** A call element with the given attributes and children, sent by bob to alice. */
    private fun call(attributes: Map<String, String>, vararg children: StandardExtensionElement) =
        StandardExtensionElement.builder("call", namespace).apply {
            attributes.forEach { (name, value) -> addAttribute(name, value) }
            children.forEach(::addElement)
        }.build()

    @Test
    fun receivedSignalsAreParsed() {
        other = xmppClient("bob")
        other.setCallSignalListener { otherSignals += it }
        val account = MainActivity.loadXmppBootstrap(context(), useStub("alice@example.com", "alice-secret")!!)
        // A plain Smack connection with TLS required, logged in as alice under the resource "raw",
        // so the elements go out exactly as built.
        val raw = XMPPTCPConnection(
            XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(account.domain).setHost(account.host).setPort(account.port)
                .setUsernameAndPassword(account.username, account.password).setResource("raw")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build(),
        )
        try {
            raw.connect().login()
            val description = StandardExtensionElement.builder("description", namespace)
                .addAttribute("type", "offer").setText("v=0").build()
            val candidate = StandardExtensionElement.builder("candidate", namespace)
                .addAttribute("sdpMid", "audio").addAttribute("sdpMLineIndex", "1").setText("candidate:1 1 udp").build()
            // The first element lacks a sid and the second lacks a type; only the third, which has
            // both plus a description and a candidate, may become a signal.
            for (element in listOf(call(mapOf("type" to "offer")), call(mapOf("sid" to "s0")),
                    call(mapOf("type" to "offer", "sid" to "s9"), description, candidate))) {
                raw.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.entityBareFrom(bob))
                    .ofType(Message.Type.chat).addExtension(element).build())
            }
            waitFor("the signal") { otherSignals.isNotEmpty() }
            // Gives any wrongly accepted element time to arrive before the list is compared.
            Thread.sleep(500)
            // The sdpMLineIndex attribute "1" must come out as the number 1, and the description
            // and candidate texts must be carried over unchanged.
            assertEquals(
                listOf(XmppCallSignal(alice, alice, "s9", "offer", "offer", "v=0", "candidate:1 1 udp", "audio", 1)),
                otherSignals,
            )
        } finally {
            raw.disconnect()
        }
    }
}
