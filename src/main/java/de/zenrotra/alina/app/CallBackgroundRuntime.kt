/*
 * Shared constants for intent actions, preference keys, notification channels, notification IDs
 * and intent extras, plus helpers that start or stop CallBackgroundService and cancel the
 * incoming-call notification. isEnabled reads a flag from the private preferences file PREFS_NAME.
 * start checks that flag before sending ACTION_START as a foreground-service start. stop sends
 * ACTION_STOP without checking it.
 */
package de.zenrotra.alina.app

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object CallBackgroundRuntime {
    const val ACTION_START = "de.zenrotra.alina.app.action.START_CALL_BACKGROUND"
    const val ACTION_STOP = "de.zenrotra.alina.app.action.STOP_CALL_BACKGROUND"
    const val ACTION_ACCEPT = "de.zenrotra.alina.app.action.ACCEPT_INCOMING_CALL"
    const val ACTION_REJECT = "de.zenrotra.alina.app.action.REJECT_INCOMING_CALL"
    const val ACTION_OPEN_CHAT = "de.zenrotra.alina.app.action.OPEN_INCOMING_CHAT"
    const val KEY_BACKGROUND_SERVICE_ENABLED = "background_service_enabled"
    const val KEY_AUTH_TOKEN = "auth_token"
    const val KEY_APP_LOCALE = "app_locale"
    const val CHANNEL_BACKGROUND = "pv_background_calls"
    const val CHANNEL_INCOMING = "pv_incoming_calls_v2"
    const val CHANNEL_MESSAGES = "pv_incoming_messages_v1"
    const val EXTRA_SESSION_ID = "extra_session_id"
    const val EXTRA_SENDER_JID = "extra_sender_jid"
    const val EXTRA_PARTNER_JID = "extra_partner_jid"
    /**
     * Fixed IDs let a later notification with the same ID replace the earlier one, and let
     * clearIncomingNotification cancel the incoming one by ID alone.
     */
    const val BACKGROUND_NOTIFICATION_ID = 4101
    const val INCOMING_NOTIFICATION_ID = 4102
    const val MESSAGE_NOTIFICATION_BASE_ID = 4200
    const val API_BASE = "https://app-service.example/wp-json/pv-partner-matching/v1/app"
    @Volatile
    var uiVisible: Boolean = false

    /**
     * The default of true means a missing key counts as enabled, so the service is started until
     * the preference is explicitly stored as false.
     */
    fun isEnabled(context: Context): Boolean {
        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_BACKGROUND_SERVICE_ENABLED, true)
    }

    fun start(context: Context) {
        if (!isEnabled(context)) return
        val intent = Intent(context, CallBackgroundService::class.java).setAction(ACTION_START)
        // runCatching discards any exception from the start request, so start never throws, and a
        // refused start is not reported to the caller.
        runCatching { ContextCompat.startForegroundService(context, intent) }
    }

    fun stop(context: Context) {
        val intent = Intent(context, CallBackgroundService::class.java).setAction(ACTION_STOP)
        // Unlike start, this does not consult isEnabled, so a stop reaches the service even after
        // the setting was turned off.
        context.startService(intent)
    }

    fun clearIncomingNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(INCOMING_NOTIFICATION_ID)
    }

    const val PREFS_NAME = "pv_app_session"
}
