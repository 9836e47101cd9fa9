/*
 * Immutable value carrying one call signal: session and party identifiers plus optional
 * description or candidate fields.
 */
package de.zenrotra.alina.app

/**
 * Optional fields take defaults instead of null, so every signal type shares one non-nullable
 * shape.
 */
data class XmppCallSignal(
    val partnerJid: String,
    val senderJid: String,
    val sessionId: String,
    val signalType: String,
    val descriptionType: String = "",
    val description: String = "",
    val candidate: String = "",
    val sdpMid: String = "",
    val sdpMLineIndex: Int = 0,
)
