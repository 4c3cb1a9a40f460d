/*
 * Draws one Choice for each category and keeps the chosen category id in the shared cat state, so
 * picking one option marks only that one as selected.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.cyretix.pos.data.Category
import com.cyretix.pos.ui.Choice

internal class CategoryChoiceRow(
    private val cats: State<List<Category>?>,
    private val cat: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(
        choiceRow: RowScope,
    ) {
        // A null category list draws nothing.
        cats.value.orEmpty().forEach { c ->
            Choice(c.name, cat.value == c.id, { cat.value = c.id })
        }
    }
}
