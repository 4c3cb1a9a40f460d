package com.cyretix.pos.data

/** Named group of tables. */
data class TableGroup(val id: Long, val name: String, val sort: Int)
