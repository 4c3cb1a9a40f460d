/*
 * Renders a choice for each printer connection the platform offers, and tapping one stores its raw
 * value in conn.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.ui.Choice

@Composable
fun RowScope.ConnChoices(connLabel: Map<String, String>, conn: MutableState<String>) {
    App.platform.printerConnections.forEach { c ->
        val label = connLabel[c] ?: c
        Choice(label, conn.value == c) { conn.value = c }
    }
}
