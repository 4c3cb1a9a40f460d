package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.ui.C

/** Compact themed numpad key. */
@Composable
private fun PayKey(k: String, modifier: Modifier, onClick: () -> Unit) {
    // Only these three keys count as special. They get the second surface colour and a 17sp label
    // instead of 24sp, and "C" is shown as "Hapus".
    val special = k == "Pas" || k == "C" || k == "⌫"
    val bg = if (special) C.surface2 else C.surface
    Box(modifier = modifier.background(bg).border(0.5.dp, C.line)
        .clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        // Backspace shows only an icon, so its content description is the only label screen
        // readers get.
        if (k == "⌫") Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Hapus angka", tint = C.ink)
        else Text(if (k == "C") "Hapus" else k, color = C.on(bg),
            fontSize = if (special) 17.sp else 24.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Themed side action button. */
@Composable
private fun ColumnScope.SideKey(label: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(modifier = modifier.fillMaxWidth().background(color).border(0.5.dp, Color.White)
        .clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        // maxLines = 1 keeps each side button to a single line, however long the label.
        Text(label, color = C.on(color), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium, maxLines = 1)
    }
}
