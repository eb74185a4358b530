package com.bririro.app.ui.screens.welcome;

public final class WelcomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Typed field that ties the string key below to the WelcomeViewModel class.
   */
  static WelcomeViewModel keepFieldType;

  // Name of the class used as the lazy map key.
  public static String lazyClassKeyName = "com.bririro.app.ui.screens.welcome.WelcomeViewModel";
}
