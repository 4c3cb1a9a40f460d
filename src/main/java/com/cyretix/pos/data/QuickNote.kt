/*
 * Holds one short text with an id, tagged by a kind string.
 */
package com.cyretix.pos.data

data class QuickNote(
    val id: Long,
    val kind: String,
    val text: String
)
