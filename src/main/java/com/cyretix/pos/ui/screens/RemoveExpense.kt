/*
 * Suspends while the app's repository deletes the expense with the given id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

internal suspend fun removeExpense(id: Long) { App.repo.deleteExpense(id) }
