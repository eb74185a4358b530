package com.bririro.app.ui.screens.provider;

public final class ProviderSetupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Typed field that ties the string key below to the ProviderSetupViewModel class.
   */
  static ProviderSetupViewModel keepFieldType;

  // Name of the class used as the lazy map key.
  public static String lazyClassKeyName = "com.bririro.app.ui.screens.provider.ProviderSetupViewModel";
}
