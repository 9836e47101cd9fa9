/*
 * Wraps one Smack XMPP connection for an Android app: it connects with the credentials in an
 * XmppBootstrap, loads recent archived chat with a partner through MAM, sends chat text and
 * call-control stanzas, and passes incoming chat and call signals to callbacks the caller sets.
 * configure must run before any load or send, because connectIfNeeded fails without a bootstrap.
 * Each load or send first calls connectIfNeeded, which reuses an authenticated connection or
 * builds a new one. The lock guards the connection and bootstrap, and both listeners are attached
 * to every new connection after login. Call signals are read out of the stanza XML with regular
 * expressions.
 */
package de.zenrotra.alina.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.android.AndroidSmackInitializer
import org.jivesoftware.smack.chat2.Chat
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.chat2.IncomingChatMessageListener
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StanzaBuilder
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.delay.DelayInformationManager
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.ping.PingManager
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate

/**
 * resource becomes the XMPP resource part of this client's full JID on every connection it opens.
 */
class XmppChatClient(
    context: Context,
    private val resource: String = "android-ui",
) {
    /**
     * Only the application context is kept, so the client never holds on to an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Every read and write of connection, and each write of bootstrap, happens while holding this
     * lock.
     */
    private val lock = Any()
    // SimpleDateFormat isn't thread-safe and Smack's listener thread formats too: one per use.
    private val timestampFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private var bootstrap: XmppBootstrap? = null
    private var connection: XMPPTCPConnection? = null
    private var incomingListener: ((XmppChatMessage) -> Unit)? = null
    private var callSignalListener: ((XmppCallSignal) -> Unit)? = null

    /**
     * The initializer runs before any connection is created here, and the stream-management
     * default applies to connections created after it, which includes every one built by
     * connectIfNeeded.
     */
    init {
        AndroidSmackInitializer.initialize(appContext)
        XMPPTCPConnection.setUseStreamManagementDefault(true)
    }

    /**
     * The callback is read each time a message arrives, so replacing it takes effect at once. It
     * runs on Smack's threads, not the caller's.
     */
    fun setIncomingListener(listener: (XmppChatMessage) -> Unit) {
        incomingListener = listener
    }

    fun setCallSignalListener(listener: (XmppCallSignal) -> Unit) {
        callSignalListener = listener
    }

    /**
     * An equal bootstrap is a no-op that keeps the live session. Otherwise the old connection is
     * closed, and the new settings are used only at the next connectIfNeeded.
     */
    fun configure(nextBootstrap: XmppBootstrap) {
        synchronized(lock) {
            if (bootstrap == nextBootstrap) {
                return
            }

            bootstrap = nextBootstrap
            disconnectLocked()
        }
    }

    fun disconnect() {
        synchronized(lock) {
            disconnectLocked()
        }
    }

    @Throws(Exception::class)
    fun connectIfNeeded(): XmppBootstrap = synchronized(lock) {
        val currentBootstrap = bootstrap ?: error("XMPP bootstrap is not configured.")
        val currentConnection = connection

        // A connection that exists but is not authenticated is treated like none and rebuilt.
        // Closing it also ends its automatic reconnection.
        if (currentConnection != null && currentConnection.isAuthenticated) {
            return@synchronized currentBootstrap
        }

        disconnectLocked()

        // A domain string that is not a valid XMPP domain throws here, before any socket is
        // opened.
        val xmppDomain = JidCreate.domainBareFrom(currentBootstrap.domain)
        // SecurityMode.required makes connect fail instead of going on without TLS.
        // setSendPresence announces the account as available right after login.
        val configuration = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(xmppDomain)
            .setHost(currentBootstrap.host)
            .setPort(currentBootstrap.port)
            .setUsernameAndPassword(currentBootstrap.username, currentBootstrap.password)
            .setResource(resource)
            .setSendPresence(true)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .build()

        // Reconnection and ping are set up before connect so they also cover the first session.
        // Listeners are attached only after login succeeds. If connect or login throws, connection
        // stays null, a socket that login failed on is closed, and the exception reaches the caller.
        val nextConnection = XMPPTCPConnection(configuration).apply {
            ReconnectionManager.getInstanceFor(this).enableAutomaticReconnection()
            // Smack pings the server every 60 seconds so a dead link is noticed and handed to
            // reconnection.
            PingManager.getInstanceFor(this).pingInterval = 60
            connect()
            try {
                login()
            } catch (e: Exception) {
                disconnect()
                throw e
            }
            // Listeners are per connection, so each rebuilt connection needs its own.
            registerIncomingListener(this)
        }

        // The field is set only after connect, login and listener setup all succeeded.
        connection = nextConnection
        currentBootstrap
    }

    @Throws(Exception::class)
    fun loadConversation(
        partnerJid: String,
        partnerName: String,
        myName: String = "You",
        maxMessages: Int = 100,
    ): List<XmppChatMessage> {
        val currentBootstrap = connectIfNeeded()
        // A configure or disconnect on another thread between connectIfNeeded and this read can
        // leave connection null, hence the error.
        val activeConnection = synchronized(lock) {
            connection ?: error("XMPP connection is unavailable.")
        }

        val mamManager = MamManager.getInstanceFor(activeConnection)
        // A malformed partner JID throws here.
        val partner = JidCreate.entityBareFrom(partnerJid)
        // This returns at most maxMessages of the newest archived messages with the partner. Blank
        // bodies, such as call-control messages, are skipped below. Smack needs isSupported to have
        // run before the query.
        mamManager.isSupported()
        val archive = mamManager.queryMostRecentPage(partner, maxMessages)

        // An archived message's time stamp is on its forwarded wrapper, not on the message.
        return archive.page.forwarded
            .mapNotNull { forwarded ->
                val message = forwarded.forwardedStanza
                // The trimmed text is used only for the blank check; toChatMessage keeps the
                // original body.
                val body = message.body?.trim().orEmpty()
                if (body.isBlank()) {
                    null
                } else {
                    // Returns null for messages that do not involve both this account and the
                    // partner, and mapNotNull drops them.
                    message.toChatMessage(
                        currentBootstrap = currentBootstrap,
                        partner = partner,
                        partnerName = partnerName,
                        myName = myName,
                        stamp = forwarded.delayInformation?.stamp,
                    )
                }
            }
            .sortedBy { it.sentAt }
    }

    @Throws(Exception::class)
    fun sendMessage(partnerJid: String, body: String, myName: String = "You"): XmppChatMessage {
        val currentBootstrap = connectIfNeeded()
        val activeConnection = synchronized(lock) {
            connection ?: error("XMPP connection is unavailable.")
        }

        val partner = JidCreate.entityBareFrom(partnerJid)
        // chatWith addresses the bare JID, so the server chooses which of the partner's resources
        // receives it.
        val chat = ChatManager.getInstanceFor(activeConnection).chatWith(partner)
        chat.send(body)

        return XmppChatMessage(
            partnerJid = partner.asEntityBareJidString(),
            senderJid = currentBootstrap.jid,
            senderName = myName,
            body = body,
            sentAt = timestampFormat.format(Date()),
            isMine = true,
        )
    }

    /**
     * Two independent listeners watch chat messages: a raw stanza listener for call signals and a
     * ChatManager listener for text.
     */
    private fun registerIncomingListener(connection: XMPPTCPConnection) {
        connection.addAsyncStanzaListener(
            StanzaListener { stanza ->
                val message = stanza as? Message ?: return@StanzaListener
                parseCallSignal(message)?.let { callSignalListener?.invoke(it) }
            },
            MessageTypeFilter.CHAT,
        )

        ChatManager.getInstanceFor(connection).addIncomingListener(object : IncomingChatMessageListener {
            override fun newIncomingMessage(from: EntityBareJid, message: Message, chat: Chat) {
                // Blank bodies, such as body-less call-control messages, stop here, so those reach
                // only the call-signal listener.
                val body = message.body?.trim().orEmpty()
                if (body.isBlank()) {
                    return
                }

                // No display name is known for live messages, so the bare JID is also used as the
                // sender name.
                val partnerBareJid = from.asEntityBareJidString()
                incomingListener?.invoke(
                    XmppChatMessage(
                        partnerJid = partnerBareJid,
                        senderJid = partnerBareJid,
                        senderName = from.asEntityBareJidString(),
                        body = body,
                        sentAt = extractTimestamp(message),
                        isMine = false,
                    ),
                )
            }
        })
    }

    @Throws(Exception::class)
    fun sendCallControl(partnerJid: String, sid: String, signalType: String, namespace: String) {
        connectIfNeeded()
        val activeConnection = synchronized(lock) {
            connection ?: error("XMPP connection is unavailable.")
        }

        val partner = JidCreate.entityBareFrom(partnerJid)
        val message = StanzaBuilder.buildMessage().to(partner).ofType(Message.Type.chat)
            .addExtension(SimpleCallExtension(namespace, signalType, sid)).build()

        // Throws if the connection dropped after connectIfNeeded returned.
        activeConnection.sendStanza(message)
    }

    /**
     * Callers must hold lock.
     */
    private fun disconnectLocked() {
        connection?.disconnect()
        connection = null
    }

    private fun Message.toChatMessage(
        currentBootstrap: XmppBootstrap,
        partner: EntityBareJid,
        partnerName: String,
        myName: String,
        stamp: Date?,
    ): XmppChatMessage? {
        // asBareJid strips the resource, so messages from any of either account's devices compare
        // equal.
        val fromJid = from?.asBareJid()?.toString().orEmpty()
        val toJid = to?.asBareJid()?.toString().orEmpty()
        val myBareJid = currentBootstrap.jid
        val partnerBareJid = partner.asEntityBareJidString()
        val parties = setOf(fromJid, toJid)

        // With me as a@x and partner b@x, a message from a@x/phone to b@x is kept with isMine
        // true; one from b@x to c@x is dropped. The comparison is by string, so bootstrap.jid must
        // be in bare form to match.
        if (!parties.contains(myBareJid) || !parties.contains(partnerBareJid)) {
            return null
        }

        val isMine = fromJid == myBareJid
        return XmppChatMessage(
            partnerJid = partnerBareJid,
            senderJid = if (isMine) myBareJid else partnerBareJid,
            senderName = if (isMine) myName else partnerName,
            body = body.orEmpty(),
            sentAt = stamp?.let(timestampFormat::format) ?: extractTimestamp(this),
            isMine = isMine,
        )
    }

    /**
     * Live messages usually carry no delay element, so they get the time they were handled here.
     */
    private fun extractTimestamp(message: Message): String {
        val delayInformation = DelayInformationManager.getDelayInformation(message)
        val sentDate = delayInformation?.stamp ?: Date()

        // Fixed-width zero-padded fields make these strings sort in time order as text, which the
        // sortedBy in loadConversation relies on; messages in the same second keep archive order
        // because sortedBy is stable.
        return timestampFormat.format(sentDate)
    }

    private fun parseCallSignal(message: Message): XmppCallSignal? {
        // A missing or blank namespace in the bootstrap falls back to a built-in default.
        val signalNamespace = bootstrap?.signalingNamespace?.takeIf { it.isNotBlank() }
            ?: "urn:zenrotra:call:1"
        // Falls back to scanning the raw stanza XML when no matching extension was parsed.
        val extensionXml = message.extensions.firstOrNull { it.elementName == "call" && it.namespace == signalNamespace }?.toXML()?.toString()
            ?: Regex("<call\\b[^>]*/>|<call\\b.*?</call>", setOf(RegexOption.DOT_MATCHES_ALL)).find(message.toXML().toString())?.value
            ?: return null

        // The first name="..." or name='...' anywhere in the extension XML is taken, including one on
        // a nested element.
        val signalType = attributeValue(extensionXml, "type")
        val sid = attributeValue(extensionXml, "sid")
        // Both type and sid are required; a call element lacking either yields no signal.
        if (signalType.isBlank() || sid.isBlank()) {
            return null
        }

        // Only the first description and the first candidate are read; the server may send the
        // candidate's attributes in any order. Absent parts become empty strings, and a missing or
        // non-numeric sdpMLineIndex becomes 0.
        val descriptionMatch = Regex("<description[^>]*type=[\"']([^\"']*)[\"'][^>]*>(.*?)</description>", setOf(RegexOption.DOT_MATCHES_ALL)).find(extensionXml)
        val candidateMatch = Regex("<candidate\\b([^>]*)>(.*?)</candidate>", setOf(RegexOption.DOT_MATCHES_ALL)).find(extensionXml)
        // The candidate's raw attribute text is searched separately so sdpMid and sdpMLineIndex
        // come from the candidate element only.
        val candidateAttributes = candidateMatch?.groupValues?.getOrNull(1).orEmpty()

        // The partner is taken to be whoever sent the signal, so partnerJid and senderJid are the
        // same bare JID.
        return XmppCallSignal(
            partnerJid = message.from?.asBareJid()?.toString().orEmpty(),
            senderJid = message.from?.asBareJid()?.toString().orEmpty(),
            sessionId = sid,
            signalType = signalType,
            descriptionType = descriptionMatch?.groupValues?.getOrNull(1).orEmpty(),
            description = descriptionMatch?.groupValues?.getOrNull(2).orEmpty(),
            candidate = candidateMatch?.groupValues?.getOrNull(2).orEmpty(),
            sdpMid = attributeValue(candidateAttributes, "sdpMid"),
            sdpMLineIndex = attributeValue(candidateAttributes, "sdpMLineIndex").toIntOrNull() ?: 0,
        )
    }

    /**
     * Accepts single or double quotes and returns an empty string when the attribute is absent;
     * for example, name sid in <call type='offer' sid="a1"/> gives a1.
     */
    private fun attributeValue(xml: String, name: String): String {
        return Regex("$name=[\"']([^\"']*)[\"']").find(xml)?.groupValues?.getOrNull(1).orEmpty()
    }
}
