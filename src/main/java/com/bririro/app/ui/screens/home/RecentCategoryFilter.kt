/*
 * Drops the Recent virtual category from a sidebar context when its setting is off;
 * HomeViewModel's category pipeline applies this to every emission.
 */
package com.bririro.app.ui.screens.home

/**
 * Removes the category with id -998 from [context] unless [keepCategory] is set.
 */
internal suspend fun filterRecentCategory(
    context: CategorySelectionContext,
    keepCategory: Boolean,
): CategorySelectionContext =
    if (!keepCategory) {
        // Removes every match, not only the first; the remaining order is unchanged.
        context.copy(categories = context.categories.filter { it.id != HomeViewModel.RECENT_ID })
    } else {
        context
    }
