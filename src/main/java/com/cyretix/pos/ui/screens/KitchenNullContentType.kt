package com.cyretix.pos.ui.screens

/**
 * Content type function that returns null for every item it gets.
 */
class KitchenNullContentType : (Any?) -> Nothing?
{

    override fun invoke(item: Any?): Nothing? = null

}
