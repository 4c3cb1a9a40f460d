/*
 * Renders two mutually exclusive choices bound to one shared boolean state: the first sets it true
 * and the second sets it false.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyretix.pos.ui.Choice

class CustomerCashChoices(
  private val cash: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    Choice("Tunai (masuk laci)", cash.value) { cash.value = true }
    Choice("Non-tunai", !cash.value) { cash.value = false }
  }
}
