/*
 * Describes one ICE server: its URLs and optional credentials.
 */
package de.zenrotra.alina.app

data class XmppIceServer(
    val urls: List<String>,
    val username: String = "",
    val credential: String = "",
)
