package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

internal suspend fun saveAndSelectCustomer(customer: Customer, selected: MutableState<Long>) {
    val id = App.repo.saveCustomer(customer)
    // The selection changes only after the save returns its id, so a failed save leaves it
    // unchanged.
    selected.value = id
}
