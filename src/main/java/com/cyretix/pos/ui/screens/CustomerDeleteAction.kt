/*
 * Deletes the captured customer by id through the shared repository when invoked.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

class CustomerDeleteAction(
  private val cu: Customer,
) {
  suspend operator fun invoke() = App.repo.deleteCustomer(cu.id)
}
