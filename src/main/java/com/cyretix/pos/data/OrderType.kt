/*
 * Order types, each with a display label shown to users.
 */
package com.cyretix.pos.data

enum class OrderType(val label: String) { DINE_IN("Dine-in"), TAKEAWAY("Take away"), DELIVERY("Delivery"), TAB("Tab / Bar") }
