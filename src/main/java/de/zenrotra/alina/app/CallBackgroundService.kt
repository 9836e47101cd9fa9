/*
 * Runs a foreground service that holds one XMPP client for the signed-in member and turns what
 * arrives on it into notifications. onStartCommand handles three actions. Start creates the
 * channels, goes foreground and signs in on a worker thread. Stop disconnects and ends the
 * service. Reject answers an incoming call. Sign-in fetches the account data through
 * MainActivity.loadXmppBootstrap and keeps it in bootstrap, which the call listener and reject
 * read later from other threads. A ring becomes a notification whose Accept opens MainActivity and
 * whose Reject returns here as a start command; chat messages are only notified while no screen is
 * visible.
 */
package de.zenrotra.alina.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.concurrent.thread

/**
 * Keeps the member signed in to XMPP in the foreground, so that calls and messages arrive while no
 * screen of the app is open.
 */
class CallBackgroundService : Service() {
    /**
     * Built once in onCreate with both listeners attached, so every later start command reuses the
     * same client and its connection.
     */
    private lateinit var client: XmppChatClient
    /**
     * Written on the sign-in thread and read by the signal listener and the reject thread; it
     * stays null until a sign-in succeeds.
     */
    @Volatile
    private var bootstrap: XmppBootstrap? = null

    override fun onCreate() {
        super.onCreate()
        client = XmppChatClient(this, "android-service")
        client.setCallSignalListener(::onCallSignal)
        client.setIncomingListener(::onChatMessage)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null or unknown action does nothing and still returns START_NOT_STICKY, so the system does
     * not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            CallBackgroundRuntime.ACTION_START -> {
                // The channels must exist before goForeground posts a notification on the
                // background channel.
                createChannels()
                goForeground()
                // Network work runs off the main thread; the service is already foreground while
                // sign-in is pending.
                thread { signIn() }
            }
            CallBackgroundRuntime.ACTION_STOP -> {
                // Disconnecting may block on the network, so it gets its own thread while the
                // service stops at once.
                thread { client.disconnect() }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            CallBackgroundRuntime.ACTION_REJECT -> {
                // Missing extras become empty strings, so reject always gets two non-null values.
                val sessionId = intent.getStringExtra(CallBackgroundRuntime.EXTRA_SESSION_ID).orEmpty()
                val sender = intent.getStringExtra(CallBackgroundRuntime.EXTRA_SENDER_JID).orEmpty()
                thread { reject(sender, sessionId) }
            }
        }
        return START_NOT_STICKY
    }

    private fun createChannels() {
        getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                NotificationChannel(CallBackgroundRuntime.CHANNEL_BACKGROUND, "Background calls", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CallBackgroundRuntime.CHANNEL_INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CallBackgroundRuntime.CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_DEFAULT),
            ),
        )
    }

    private fun goForeground() {
        val notification = NotificationCompat.Builder(this, CallBackgroundRuntime.CHANNEL_BACKGROUND)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Ready for calls and messages")
            .build()
        // From Android Q on, the three-argument call declares the phone-call foreground type;
        // older versions have no such type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(CallBackgroundRuntime.BACKGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(CallBackgroundRuntime.BACKGROUND_NOTIFICATION_ID, notification)
        }
    }

    private fun signIn() {
        val token = getSharedPreferences(CallBackgroundRuntime.PREFS_NAME, MODE_PRIVATE)
            .getString(CallBackgroundRuntime.KEY_AUTH_TOKEN, null)
        // Without a stored token there is no one to sign in, so the service ends itself rather
        // than staying foreground with nothing to do.
        if (token.isNullOrBlank()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // Any failure in fetching the account data or connecting is only logged; the service stays
        // foreground without a connection until it is stopped or started again.
        runCatching {
            val next = MainActivity.loadXmppBootstrap(this, token)
            // Stored before configure and connect, so a ring that arrives as soon as the
            // connection is up already sees callEnabled.
            bootstrap = next
            client.configure(next)
            client.connectIfNeeded()
        }.onFailure { Log.w("CallBackgroundService", "XMPP sign-in failed", it) }
    }

    private fun reject(sender: String, sessionId: String) {
        // Before a successful sign-in there is no namespace, so no reject is sent, but the
        // notification is still cleared below.
        val namespace = bootstrap?.signalingNamespace
        if (namespace != null) {
            runCatching { client.sendCallControl(sender, sessionId, "reject", namespace) }
                .onFailure { Log.w("CallBackgroundService", "Reject failed", it) }
        }
        CallBackgroundRuntime.clearIncomingNotification(this)
    }

    private fun onCallSignal(signal: XmppCallSignal) {
        // A ring only shows when the account allows calls; any signal type other than ring or
        // cancel is ignored here.
        when (signal.signalType) {
            "ring" -> if (bootstrap?.callEnabled == true) showIncomingCall(signal)
            "cancel" -> CallBackgroundRuntime.clearIncomingNotification(this)
        }
    }

    private fun showIncomingCall(signal: XmppCallSignal) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a second ring's buttons carry the new session and sender.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val accept = Intent(this, MainActivity::class.java)
            .setAction(CallBackgroundRuntime.ACTION_ACCEPT)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(CallBackgroundRuntime.EXTRA_SESSION_ID, signal.sessionId)
            .putExtra(CallBackgroundRuntime.EXTRA_SENDER_JID, signal.senderJid)
        // putExtras copies the session and sender extras from accept, so Reject returns them to
        // onStartCommand as ACTION_REJECT.
        val reject = Intent(this, CallBackgroundService::class.java)
            .setAction(CallBackgroundRuntime.ACTION_REJECT)
            .putExtras(accept)
        val notification = NotificationCompat.Builder(this, CallBackgroundRuntime.CHANNEL_INCOMING)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Incoming call")
            .setContentText(signal.senderJid)
            .addAction(0, "Accept", PendingIntent.getActivity(this, 1, accept, flags))
            .addAction(0, "Reject", PendingIntent.getService(this, 2, reject, flags))
            .build()
        // One fixed id means a new ring replaces the previous incoming-call notification, and
        // clearIncomingNotification removes whichever is showing.
        NotificationManagerCompat.from(this).notify(CallBackgroundRuntime.INCOMING_NOTIFICATION_ID, notification)
    }

    private fun onChatMessage(message: XmppChatMessage) {
        if (CallBackgroundRuntime.uiVisible) return
        // floorMod keeps the offset in 0..999 even for a negative hash; a hashCode of -1234 gives
        // 766. The offset is both the PendingIntent request code and the notification id offset,
        // so messages from one partner replace each other, and two partners with equal offsets
        // share a slot.
        val offset = Math.floorMod(message.partnerJid.hashCode(), 1000)
        val open = Intent(this, MainActivity::class.java)
            .setAction(CallBackgroundRuntime.ACTION_OPEN_CHAT)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(CallBackgroundRuntime.EXTRA_PARTNER_JID, message.partnerJid)
        val notification = NotificationCompat.Builder(this, CallBackgroundRuntime.CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(message.senderName)
            .setContentText(message.body)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(this, offset, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
            .build()
        NotificationManagerCompat.from(this)
            .notify(CallBackgroundRuntime.MESSAGE_NOTIFICATION_BASE_ID + offset, notification)
    }
}
