/*
 * Suspend action that passes the text t to App.repo.saveExpenseCategory, with 0L as the id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

internal class SaveExpenseCategoryAction(
    private val t: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        App.repo.saveExpenseCategory(0L, t)
    }
}
