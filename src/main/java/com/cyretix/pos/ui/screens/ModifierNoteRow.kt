package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyretix.pos.ui.Choice

/**
 * Quick-pick note row inside the modifier dialog; tapping the selected
 * note clears it.
 */
internal class ModifierNoteRow(
    private val notes: State<List<String>?>,
    private val note: MutableState<String>,
) {

    @Composable
    operator fun invoke(choiceRow: RowScope) {
        (notes.value ?: emptyList()).forEach { n ->
            Choice(n, note.value == n) {
                // An empty string means no note, and a null notes list shows no options.
                note.value = if (note.value == n) "" else n
            }
        }
    }
}
