/*
 * Holds how this device joins the network (mode, server host and port, PIN, server name) and
 * persists it in one preference store. load reads each key with defaults, and save writes all five
 * back. discoveryHost reads a separate key that save never writes.
 */
package com.cyretix.pos.net

import com.cyretix.pos.App

data class NetConfig(
    val mode: NetMode,
    val host: String,
    val port: Int,
    val pin: String,
    val serverName: String,
) {
    companion object {
        /**
         * All three functions open this same store.
         */
        private const val PREFS = "rypos_net"

        fun load(): NetConfig {
            val p = App.platform.prefs(PREFS)
            // An unknown or unreadable mode falls back to STANDALONE. A missing port falls back to
            // Protocol.PORT.
            return NetConfig(
                mode = runCatching { NetMode.valueOf(p.getString("mode", "STANDALONE")) }.getOrDefault(NetMode.STANDALONE),
                host = p.getString("host"),
                port = p.getLong("port", Protocol.PORT.toLong()).toInt(),
                pin = p.getString("pin"),
                serverName = p.getString("server_name"),
            )
        }

        /** Prefs key `discovery_host`: one address for RemoteSqlDb.discover; empty = broadcast. */
        fun discoveryHost(): String = App.platform.prefs(PREFS).getString("discovery_host").trim()

        /**
         * The port is stored as a long and narrowed back with toInt in load, so it round-trips
         * unchanged.
         */
        fun save(c: NetConfig) {
            val p = App.platform.prefs(PREFS)
            p.putString("mode", c.mode.name)
            p.putString("host", c.host)
            p.putLong("port", c.port.toLong())
            p.putString("pin", c.pin)
            p.putString("server_name", c.serverName)
        }
    }
}
