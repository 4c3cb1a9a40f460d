/*
 * Saves a customer through the repository, then writes the returned Long into the given state
 * holder.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

internal suspend fun saveAndSelectCustomer(customer: Customer, selected: MutableState<Long>) {
    selected.value = App.repo.saveCustomer(customer)
}
