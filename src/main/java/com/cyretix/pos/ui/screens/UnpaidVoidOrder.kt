/*
 * Voids order id through the repository, passing r and the current App.staff.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

internal class UnpaidVoidOrder(private val id: Long, private val r: String) : suspend () -> Unit {
    override suspend operator fun invoke() {
        App.repo.voidOrder(id, r, App.staff)
    }
}
