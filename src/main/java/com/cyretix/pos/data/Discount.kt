/*
 * Describes a discount rule with its value, scope, day and time window, item ids and active flag.
 */
package com.cyretix.pos.data

data class Discount(
    val id: Long,
    val name: String,
    val kind: Int,
    val value: Long,
    val scope: Int,
    val auto: Boolean,
    val days: String,
    val startTime: String,
    val endTime: String,
    val itemIds: List<Long>,
    val active: Boolean
)
