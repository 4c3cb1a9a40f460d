package com.cyretix.pos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.FrameWindowScope
import com.cyretix.pos.ui.Root
import java.awt.Dimension

/** Main window body: enforces the minimum window size and shows the root screen. */
@Composable
internal fun FrameWindowScope.mainWindowContent() {
    // Runs on every composition; the window cannot shrink below 960 by 640.
    window.minimumSize = Dimension(960, 640)
    Root()
}
