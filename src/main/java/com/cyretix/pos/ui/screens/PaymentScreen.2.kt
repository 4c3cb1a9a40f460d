package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.ui.C

/* ---------- leaf composables ---------- */

@Composable
private fun InfoCell(label: String, value: String, color: Color, modifier: Modifier) {
    Row(modifier = modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The weighted label takes whatever width is left, which pushes the value to the right
        // edge and keeps it on its full width.
        Text(label, color = C.Muted, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.titleLarge, color = color, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * The RowScope receiver lets callers pass Row-only modifiers such as weight.
 */
@Composable
private fun RowScope.BarCell(label: String, color: Color, modifier: Modifier, onClick: (() -> Unit)? = null) {
    // The click handler is attached only when onClick is given, so display-only cells stay
    // non-interactive and get no ripple.
    val m = modifier.fillMaxHeight().background(color).let { mm -> if (onClick != null) mm.clickable(onClick = onClick) else mm }
    Box(modifier = m, contentAlignment = Alignment.Center) {
        Text(label, style = MaterialTheme.typography.titleSmall, color = C.on(color), fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
