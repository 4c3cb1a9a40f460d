/*
 * Suspending shortcut that returns the company record from the repository.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

internal suspend fun loadCompany() = App.repo.company()
