/*
 * Records a connected device's identity, address and timestamps; lastSeen is volatile, so updates
 * from other threads are visible.
 */
package com.cyretix.pos.net

data class ClientInfo(
    val device: String,
    val name: String,
    val address: String,
    val since: Long,
    @Volatile var lastSeen: Long,
)
