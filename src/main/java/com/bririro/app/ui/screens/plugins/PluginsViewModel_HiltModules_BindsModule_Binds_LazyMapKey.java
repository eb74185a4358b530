package com.bririro.app.ui.screens.plugins;

public final class PluginsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Typed field that ties the string key below to the PluginsViewModel class.
   */
  static PluginsViewModel keepFieldType;

  // Name of the class used as the lazy map key.
  public static String lazyClassKeyName = "com.bririro.app.ui.screens.plugins.PluginsViewModel";
}
