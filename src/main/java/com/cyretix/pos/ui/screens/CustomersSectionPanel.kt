/*
 * Shows the selected customer's detail with a close button, and both the detail's dismiss callback
 * and the button clear the shared selection.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.MemberType

class CustomersSectionPanel(
  private val id: Long,
  private val selected: MutableState<Long?>,
  private val types: State<List<MemberType>?>,
  private val editing: MutableState<Customer?>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // A null type list is passed on as empty, and edit requests store the customer in the shared
    // editing state.
    CustomerDetail(id, types.value ?: emptyList(), onEdit = { editing.value = it }, { selected.value = null })
    TextButton({ selected.value = null }) { Text("Tutup") }
  }
}
