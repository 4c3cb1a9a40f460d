/*
 * Click handler that stores its expense's id in the shared deleting state when invoked.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Expense

internal class ExpenseDeleteAction(
    private val expense: Expense,
    private val deleting: MutableState<Long>,
): () -> Unit {
    override fun invoke() {
        deleting.value = expense.id
    }
}
