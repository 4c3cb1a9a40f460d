/*
 * Adjusts one customer's points by the fixed delta d and credits the current staff.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer

class CustomerPointsAdjustAction(
  private val cu: Customer,
  private val d: Long,
  private val note: MutableState<String>,
) {
  /**
   * A blank note is replaced by a default label.
   */
  suspend operator fun invoke() = App.repo.adjustPoints(
    cu.id,
    d,
    note.value.ifBlank { "Penyesuaian manual" },
    App.staff,
  )
}
