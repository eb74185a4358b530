package com.bririro.app.ui.screens.search;

public final class SearchViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Typed field that ties the string key below to the SearchViewModel class.
   */
  static SearchViewModel keepFieldType;

  // Name of the class used as the lazy map key.
  public static String lazyClassKeyName = "com.bririro.app.ui.screens.search.SearchViewModel";
}
