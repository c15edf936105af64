package com.evneza.app.network

import java.net.InetAddress
import okhttp3.Dns

/**
 * The name lookup of the app's own HTTP clients (game downloads): the system resolver.
 */
object EvnezaDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
}
