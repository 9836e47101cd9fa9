/*
 * Carries XMPP account and server connection settings plus call-signalling options; websocket URL,
 * signalling namespace, call flag and ICE servers have defaults.
 */
package de.zenrotra.alina.app

data class XmppBootstrap(
    val jid: String,
    val username: String,
    val password: String,
    val domain: String,
    val host: String,
    val port: Int,
    val security: String,
    val websocketUrl: String = "",
    val signalingNamespace: String = "urn:zenrotra:call:1",
    val callEnabled: Boolean = false,
    val iceServers: List<XmppIceServer> = emptyList(),
)
