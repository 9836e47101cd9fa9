/*
 * Holds one chat line that XmppChatClient builds from archived, live or sent messages.
 */
package de.zenrotra.alina.app

data class XmppChatMessage(
    val partnerJid: String,
    val senderJid: String,
    val senderName: String,
    val body: String,
    val sentAt: String,
    val isMine: Boolean,
)
