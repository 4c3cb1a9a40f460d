/*
 * Provides the shared building blocks that the screens draw with: chips, buttons, fields, panels,
 * headers, pills and labels. They all use one 4dp rounded shape and take their colors from C. The
 * load helper runs a suspend block on the IO dispatcher and exposes the result as Compose state.
 * It restarts whenever its keys or App.tick change. MoneyField is built on Field and converts the
 * typed text into a Long.
 */
package com.cyretix.pos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Widget dasar UI: gaya datar, sudut kecil, warna dari [C]. */
private val Shape = RoundedCornerShape(4.dp)

/**
 * A selected chip inverts the palette: ink container with a surface label, and the reverse when
 * not selected. The trailing 6dp padding spaces chips placed side by side in a row.
 */
@Composable
fun Choice(l: String, sel: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = sel, onClick = onClick, label = { Text(l) }, shape = Shape,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = C.ink, selectedLabelColor = C.surface,
            containerColor = C.surface, labelColor = C.ink,
        ),
        modifier = Modifier.padding(end = 6.dp),
    )
}

/**
 * The label is weighted to take all remaining width, which pushes the value to the right edge.
 * valueColor defaults to color, so a single argument tints both texts, and bold applies to both.
 */
@Composable
fun KV(label: String, value: String, bold: Boolean = false, color: Color = C.ink, valueColor: Color = color) {
    val w = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = color, fontWeight = w, modifier = Modifier.weight(1f))
        Text(value, color = valueColor, fontWeight = w)
    }
}

/**
 * Emits nothing for a null icon, so a button without one shows only its text. Otherwise it shows
 * an 18dp icon followed by a 6dp gap before the text.
 */
@Composable
private fun ButtonIcon(icon: ImageVector?) {
    if (icon == null) return
    Icon(icon, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
}

/**
 * Outlined button with a 1dp line-colored border. When both leading and icon are given, leading is
 * shown and icon is ignored.
 */
@Composable
fun GhostButton(
    text: String, modifier: Modifier = Modifier, color: Color = C.ink, icon: ImageVector? = null,
    leading: ImageVector? = null, enabled: Boolean = true, onClick: () -> Unit,
) {
    OutlinedButton(
        onClick, modifier, enabled = enabled, shape = Shape, border = BorderStroke(1.dp, C.line),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
    ) {
        ButtonIcon(leading ?: icon)
        Text(text)
    }
}

/**
 * The label color is derived from the container color through C.on rather than passed separately.
 * Passing color = C.red therefore also changes the text color.
 */
@Composable
fun PrimaryButton(
    label: String, modifier: Modifier = Modifier, color: Color = C.indigo, icon: ImageVector? = null,
    leading: ImageVector? = null, enabled: Boolean = true, onClick: () -> Unit,
) {
    Button(
        onClick, modifier, enabled = enabled, shape = Shape,
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = C.on(color)),
    ) {
        ButtonIcon(leading ?: icon)
        Text(label, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Takes no enabled or icon parameters, so it is always enabled and shows text only.
 */
@Composable
fun SecondaryButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick, modifier, shape = Shape,
        colors = ButtonDefaults.buttonColors(containerColor = C.surface2, contentColor = C.ink),
    ) { Text(label) }
}

/**
 * Modifier order matters here. The 4dp vertical gap comes before the background and border, so it
 * stays outside the box. The padding parameter comes after them and insets the content inside the
 * border.
 */
@Composable
fun Panel(modifier: Modifier = Modifier, padding: Dp = 12.dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.padding(vertical = 4.dp).fillMaxWidth().background(C.surface, Shape)
            .border(1.dp, C.line, Shape).padding(padding),
        content = content,
    )
}

@Composable
fun Centered(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = content)
}

/**
 * Uppercases the text with Kotlin's locale-invariant uppercase(). The top padding is larger than
 * the bottom, so the label sits closer to the panel below it.
 */
@Composable
fun SectionLabel(text: String) {
    Text(text.uppercase(), style = MaterialTheme.typography.labelMedium, color = C.muted,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
}

/** Layar lebar (tablet/desktop): dua kolom. */
@Composable
fun isWide(): Boolean = App.platform.screenWidthDp() >= 840

/**
 * Muat data di Dispatchers.IO; null sampai selesai, juga bila gagal. Diulang tiap [keys] atau
 * [App.tick] berubah.
 */
@Composable
fun <T> load(vararg keys: Any?, block: suspend () -> T): State<T?> =
    produceState<T?>(null, *keys, App.tick) {
        // runCatching turns any exception into null, so a failed load looks the same as one still
        // running. When keys or App.tick change, produceState restarts this producer but does not
        // reset the value. The previous result stays visible until the new one is written, and a
        // failing reload then writes null.
        value = withContext(Dispatchers.IO) { runCatching { block() }.getOrNull() }
    }

/**
 * Zero is shown as an empty field. Input keeps only digits, capped at 15 so the value fits in a
 * Long, and empty text becomes 0. Example: typing "1.500" gives 1500.
 */
@Composable
fun MoneyField(label: String, value: Long, onChange: (Long) -> Unit) {
    Field(label, if (value == 0L) "" else value.toString(), { s ->
        onChange(s.filter { it.isDigit() }.take(15).toLongOrNull() ?: 0L)
    }, numeric = true)
}

/**
 * Always single-line. numeric only switches the keyboard type and does not filter the text;
 * callers such as MoneyField filter it themselves.
 */
@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, numeric: Boolean = false) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text(label) },
        singleLine = true, shape = Shape,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )
}

/**
 * As a ColumnScope extension, it can only be called inside a Column. The title is weighted so the
 * right text sits at the far end, and both texts take their color from C.on(accent).
 */
@Composable
fun ColumnScope.Header(title: String, right: String, accent: Color) {
    Row(Modifier.fillMaxWidth().background(accent, Shape).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = C.on(accent), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text(right, color = C.on(accent), fontWeight = FontWeight.Bold)
    }
}

/**
 * The background is the text color at 12% alpha, so one color parameter produces a tinted badge.
 */
@Composable
fun Pill(text: String, color: Color) {
    Text(text, color = color, style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.background(color.copy(alpha = 0.12f), Shape).padding(horizontal = 8.dp, vertical = 2.dp))
}

/**
 * The title column is weighted, which pushes actions to the end of the row. actions defaults to
 * empty and runs in the RowScope, so callers can place buttons directly in it.
 */
@Composable
fun PageHeader(title: String, subtitle: String, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineSmall, color = C.ink)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = C.muted)
        }
        actions()
    }
}
