/*
 * Exposes the window and application composable bodies as lambdas that delegate to their content
 * functions.
 */
package com.cyretix.pos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope

object MainBodies {
    /**
     * mainApplicationContent passes this as its Window content.
     */
    internal val windowBody: @Composable FrameWindowScope.() -> Unit = { mainWindowContent() }

    internal val applicationBody: @Composable ApplicationScope.() -> Unit = { mainApplicationContent() }
}
