/*
 * A function object that ignores its argument and always returns null.
 */
package com.bririro.app.ui.screens.search

object SearchItemsNullType : (Any?) -> Nothing?
{
    public override operator fun invoke(it: Any?): Nothing? = null
}
