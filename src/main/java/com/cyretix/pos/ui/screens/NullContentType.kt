package com.cyretix.pos.ui.screens

/** contentType bawaan untuk `LazyListScope.items`: selalu null untuk item apa pun. */
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, so items are never split by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
