package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.net.Protocol
import com.cyretix.pos.net.RemoteSqlDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pings the entered host, then reports the server's name on success
 * or the error message on failure. */
suspend fun connectAndReport(
    host: MutableState<String>,
    pin: MutableState<String>,
    busy: MutableState<Boolean>,
    onConnected: (host: String, pin: String, serverName: String) -> Unit,
    error: MutableState<String?>
) {
    // Any failure during connect is captured here rather than thrown. The connection is closed
    // once the server info is read, or once connect fails.
    val info = withContext(Dispatchers.IO) {
        runCatching { RemoteSqlDb(host.value.trim(), Protocol.PORT, pin.value.trim(), App.deviceCode, App.platform.deviceModel).let { try { it.connect() } finally { it.close() } } }
    }
    // Cleared before either outcome is reported, so it resets on both success and failure.
    busy.value = false
    // Reports the same trimmed host and pin that were used to connect.
    info.onSuccess { i -> onConnected(host.value.trim(), pin.value.trim(), i.name) }
     .onFailure { e -> error.value = e.message }
}
