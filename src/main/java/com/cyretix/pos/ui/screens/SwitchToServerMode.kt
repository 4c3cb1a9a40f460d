package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.net.Net
import com.cyretix.pos.net.NetConfig
import com.cyretix.pos.net.NetMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Switching to server mode obtains this device's pairing code first. */
suspend fun switchToServerMode(cfg: NetConfig) {
    // If this throws, the mode switch below never runs.
    withContext(Dispatchers.IO) { Net.pairCode() }
    App.switchMode(cfg.copy(NetMode.SERVER))
}
