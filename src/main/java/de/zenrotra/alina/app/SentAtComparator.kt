package de.zenrotra.alina.app

/**
 * Sorts messages by sentAt, earliest first.
 */
internal class SentAtComparator : Comparator<XmppChatMessage> {
    override fun compare(a: XmppChatMessage, b: XmppChatMessage): Int =
        compareValues(a.sentAt, b.sentAt)
}
