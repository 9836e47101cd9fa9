package de.zenrotra.alina.app

/**
 * Sorts messages by sentAt, earliest first. The type parameter T is not used in the comparison.
 */
internal class SentAtComparator<T> : Comparator<XmppChatMessage> {
    override fun compare(a: XmppChatMessage, b: XmppChatMessage): Int =
        compareValues(a.sentAt, b.sentAt)
}
