/*
 * Immutable record of a server's name, pairCode, maxDevices, pkg, usability, remaining trial days
 * and activation flag.
 */
package com.cyretix.pos.net

data class ServerConfig(
    val name: String,
    val pairCode: String,
    val maxDevices: Int,
    val pkg: String,
    val usable: Boolean,
    val trialDaysLeft: Int,
    val activated: Boolean,
)
