/*
 * Tops up one customer's deposit and attributes it to the current staff, reading the amount and
 * cash flag only when invoked.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

class CustomerTopUpAction(
  private val cu: Customer,
  private val amount: MutableState<Long>,
  private val cash: MutableState<Boolean>,
) {
  suspend operator fun invoke() = App.repo.topUpDeposit(
    cu.id,
    amount.value,
    if (cash.value) "Tunai" else "Non-tunai",
    cash.value,
    App.staff,
  )
}
