/*
 * Function object that returns null for every item it receives.
 */
package com.bririro.app.ui.components.dialogs

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
