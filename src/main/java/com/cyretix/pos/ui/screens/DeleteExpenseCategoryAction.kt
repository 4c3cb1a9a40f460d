/*
 * Suspend action that asks App.repo to delete the expense category with the stored id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

internal class DeleteExpenseCategoryAction(
    private val id: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        App.repo.deleteExpenseCategory(id)
    }
}
