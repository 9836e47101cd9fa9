package de.zenrotra.alina.app

import kotlin.concurrent.thread

// Pings the API once a minute while a login token is present.
internal class PresenceHeartbeatTask(private val activity: MainActivity) : Runnable {
    override fun run() {
        val token = activity.authToken
        // A missing token ends the loop instead of rescheduling it.
        if (token.isNullOrBlank()) {
            activity.stopPresenceHeartbeat()
            return
        }
        // The ping runs on a background thread and its errors are swallowed, so a failed request
        // never stops the heartbeat.
        thread {
            runCatching {
                activity.getJson("${activity.apiBase}/me", token)
            }
        }
        activity.presenceHeartbeatHandler.postDelayed(this, 60000L)
    }
}
