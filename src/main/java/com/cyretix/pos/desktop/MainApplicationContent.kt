package com.cyretix.pos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import com.cyretix.pos.App

/** Application body: opens the maximized main window and shuts the app down on close. */
@Composable
internal fun ApplicationScope.mainApplicationContent() {
    val state = rememberWindowState(placement = WindowPlacement.Maximized, size = DpSize(1366.dp, 820.dp))
    val icon = painterResource("rypos.svg")
    // Keyed on the application scope so recompositions keep the same close handler.
    val close = remember(this) {
        {
            // The server stops before the repository closes, and exiting comes last.
            App.stopServer()
            // Failures while closing the repository are ignored so the app still exits.
            runCatching { App.repo.close() }
            exitApplication()
        }
    }
    // Uses the shared window body held in MainBodies.
    Window(
        onCloseRequest = close,
        state = state,
        title = "RyPOS",
        icon = icon,
        content = MainBodies.windowBody
    )
}
