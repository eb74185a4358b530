package com.bririro.app.ui.components.shell

// Default per-item content type for the category list: none.
object VodCategoryNoContentType : (Any?) -> Any? {
    /**
     * Every row gets the same null content type, so Compose may reuse any row's composition for
     * any other row.
     */
    override fun invoke(item: Any?): Any? = null
}
