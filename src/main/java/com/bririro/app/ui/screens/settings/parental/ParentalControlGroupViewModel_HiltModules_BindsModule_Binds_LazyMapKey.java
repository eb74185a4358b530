package com.bririro.app.ui.screens.settings.parental;

public final class ParentalControlGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Typed field that ties the string key below to the ParentalControlGroupViewModel class.
   */
  static ParentalControlGroupViewModel keepFieldType;

  // Name of the class used as the lazy map key.
  public static String lazyClassKeyName = "com.bririro.app.ui.screens.settings.parental.ParentalControlGroupViewModel";
}
