/*
 * Function object that marks the captured customer as selected by storing its id when called.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Customer

class SelectCustomerAction(
  private val c: Customer,
  private val selected: MutableState<Long?>,
) : () -> Unit {
  override operator fun invoke() { selected.value = c.id }
}
