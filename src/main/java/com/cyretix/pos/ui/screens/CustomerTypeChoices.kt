/*
 * Renders one choice for non-members plus one per member type, all bound to a shared nullable type
 * id.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.MemberType
import com.cyretix.pos.ui.Choice

class CustomerTypeChoices(
  private val types: List<MemberType>,
  private val type: MutableState<Long?>,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // Null in the state means no membership type.
    Choice("Bukan member", type.value == null) { type.value = null }
    types.forEach { t -> Choice(t.name, type.value == t.id) { type.value = t.id } }
  }
}
