/*
 * A content-type function that maps every item to null, so all items share one content type.
 */
package com.cyretix.pos.ui.screens

object ExpensesDefaultContentType : (Any?) -> Nothing? { override fun invoke(value: Any?): Nothing? = null }
