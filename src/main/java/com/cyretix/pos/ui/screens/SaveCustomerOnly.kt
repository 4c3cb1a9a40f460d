/*
 * Saves a customer through the repository and discards whatever the save returns.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

internal suspend fun saveCustomerOnly(customer: Customer) {
    App.repo.saveCustomer(customer)
}
