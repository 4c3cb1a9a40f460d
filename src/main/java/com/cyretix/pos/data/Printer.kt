package com.cyretix.pos.data

//  kind: STRUK (bill customer) / DAPUR (kitchen) / BAR (bar)
//  conn: LAN / BLUETOOTH / WINDOWS
data class Printer(
    val id: Long,
    val name: String,
    val kind: String,
    val conn: String,
    val address: String,
    val port: Int,
    val width: Int,
    val copies: Int,
    val openDrawer: Boolean,
    val active: Boolean,
    val device: String = ""
)
