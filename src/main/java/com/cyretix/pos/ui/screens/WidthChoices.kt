/*
 * Offers three receipt layouts and stores the chosen column count in width.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.cyretix.pos.ui.Choice

@Composable
fun RowScope.WidthChoices(width: MutableIntState) {
    // Any other stored count leaves no option highlighted.
    Choice("58mm · 32 kolom", width.intValue == 32) { width.intValue = 32 }
    Choice("80mm · 48 kolom", width.intValue == 48) { width.intValue = 48 }
    // Both 80mm options differ only in column count.
    Choice("80mm · 42 kolom", width.intValue == 42) { width.intValue = 42 }
}
