package com.cyretix.pos.ui.screens

/**
 * Key function that returns null for every item it gets.
 */
class KitchenDefaultKey : (Any?) -> Nothing?
{

    override fun invoke(item: Any?): Nothing? = null

}
