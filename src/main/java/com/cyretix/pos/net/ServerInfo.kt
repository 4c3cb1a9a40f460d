/*
 * Immutable record of a server's name, pkg, activation flag, remaining trial days and maxDevices.
 */
package com.cyretix.pos.net

data class ServerInfo(
    val name: String,
    val pkg: String,
    val activated: Boolean,
    val trialDaysLeft: Int,
    val maxDevices: Int,
)
