/*
 * After device boot or an update of this app, restarts the background call service through
 * CallBackgroundRuntime.start, but only when a non-blank auth token is stored and the background
 * setting is enabled.
 */
package de.zenrotra.alina.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action.orEmpty()
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val prefs = context.getSharedPreferences(CallBackgroundRuntime.PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(CallBackgroundRuntime.KEY_AUTH_TOKEN, null)
        if (token.isNullOrBlank()) return
        if (!CallBackgroundRuntime.isEnabled(context)) return
        CallBackgroundRuntime.start(context)
    }
}
