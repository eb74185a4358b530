/*
 * Returns a copy of the category data with only its startup-selection flag replaced.
 */
package com.bririro.app.ui.screens.epg

internal fun GuideCategoryData.withStartupSelection(isStartupSelection: Boolean): GuideCategoryData {
    return copy(isStartupSelection = isStartupSelection)
}
