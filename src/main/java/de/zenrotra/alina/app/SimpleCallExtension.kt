/*
 * Builds a Smack extension element that writes a self-closing call element with the given
 * namespace, signal type and sid.
 */
package de.zenrotra.alina.app

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment

internal data class SimpleCallExtension(
    private val namespace: String,
    private val signalType: String,
    private val sid: String,
) : ExtensionElement {
    /**
     * Fixed tag name, matching the literal tag written by toXML.
     */
    override fun getElementName(): String = "call"
    override fun getNamespace(): String = namespace
    override fun toXML(xmlEnvironment: XmlEnvironment): CharSequence =
        """<call xmlns="$namespace" type="$signalType" sid="$sid"/>"""
}
