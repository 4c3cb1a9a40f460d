package com.cyretix.pos.ui.screens

/**
 * Key function that returns null for every item it gets.
 */
class ReceiptsDefaultKey : (Any?) -> Nothing?
{

    override fun invoke(item: Any?) = null

}
