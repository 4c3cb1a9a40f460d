/*
 * Renders a Choice for each category in the observed list and highlights the one that matches the
 * shared selection; a null list renders nothing.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.cyretix.pos.ui.Choice

internal class ExpenseCategoryChoices(private val cats: State<List<String>?>, private val cat: MutableState<String>) {
    @Composable operator fun invoke(scope: RowScope) {
        val list = cats.value ?: emptyList()
        for (c in list) {
            // The click lambda is remembered per category, so each Choice keeps the same lambda
            // across recompositions; tapping it writes that category into the shared selection.
            val onClick = remember(c) { { cat.value = c } }
            Choice(c, cat.value == c, onClick)
        }
    }
}
