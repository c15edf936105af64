/*
 * Orders network interfaces by name so that sorting with this comparator puts the preferred kinds
 * of link first.
 */
package com.evneza.app.emulator

import java.net.NetworkInterface
import java.util.Locale

import kotlin.comparisons.compareValues

class InterfacePriorityComparator : Comparator<NetworkInterface> {
    override fun compare(o1: NetworkInterface, o2: NetworkInterface): Int {
        // Sorts ascending by priority: wlan0 (0) against rndis0 (3) returns a negative value, so
        // wlan0 comes first; equal priorities return 0.
        return compareValues(getPriority(o1), getPriority(o2))
    }

    // Lower is preferred: Wi-Fi, then hotspot, then Ethernet, then USB tethering, then anything else
    private fun getPriority(networkInterface: NetworkInterface): Int {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        val name = networkInterface.name.lowercase(Locale.ROOT)
        return when {
            name.startsWith("wlan") -> 0
            name.startsWith("ap") || name.startsWith("softap") -> 1
            name.startsWith("eth") -> 2
            name.startsWith("rndis") -> 3
            else -> 4
        }
    }
}
