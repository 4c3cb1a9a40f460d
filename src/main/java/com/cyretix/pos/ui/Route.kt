/*
 * Navigation destinations; Order and Pay carry the order id they show.
 */
package com.cyretix.pos.ui

sealed interface Route {
    data object Login : Route
    data object Home : Route
    data class Order(val id: Long) : Route
    data class Pay(val id: Long) : Route
}
