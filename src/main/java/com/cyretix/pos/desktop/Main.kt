package com.cyretix.pos.desktop

import androidx.compose.ui.window.application
import com.cyretix.pos.App
import com.cyretix.pos.net.NetMode
import com.cyretix.pos.util.Backup
import kotlin.concurrent.thread

fun main() {
    App.init(DesktopPlatform())
    // Auto-daily backup in a background thread (best-effort, non-blocking)
    if (App.netMode != NetMode.TERMINAL) {
        // Daemon thread, so an unfinished backup never keeps the process alive after the window
        // closes; failures are ignored.
        thread(isDaemon = true) { runCatching { Backup.autoDaily() } }
    }
    // Server mode: start the server service alongside the UI
    if (App.netMode == NetMode.SERVER) {
        // Started before application(), which blocks until the window is closed.
        App.platform.startServerService()
    }
    // The maximized "RyPOS" window (desktop/MainApplicationContent.kt).
    application(content = MainBodies.applicationBody)
}
