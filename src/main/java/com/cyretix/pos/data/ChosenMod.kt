/*
 * Immutable value holding an id, a name and a whole-number Long price.
 */
package com.cyretix.pos.data

data class ChosenMod(
    val id: Long,
    val name: String,
    val price: Long
)
