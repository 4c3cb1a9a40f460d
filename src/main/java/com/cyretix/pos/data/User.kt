/*
 * Staff account holding a login PIN, role, hourly pay and an active flag.
 */
package com.cyretix.pos.data

data class User(
    val id: Long,
    val name: String,
    val pin: String,
    val role: Role,
    val hourlyPay: Long,
    val active: Boolean,
)
