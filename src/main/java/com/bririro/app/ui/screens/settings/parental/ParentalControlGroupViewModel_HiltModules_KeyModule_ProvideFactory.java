/*
 * Adapts KeyModule.provide() to Dagger's Factory interface. create() hands out a single lazily
 * built instance, and get() returns the boxed true from provide().
 */
package com.bririro.app.ui.screens.settings.parental;

import dagger.internal.Factory;

public final class ParentalControlGroupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ParentalControlGroupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * This is static, so callers can get the value without a factory instance.
   */
  public static boolean provide() {
    return ParentalControlGroupViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM creates INSTANCE once, when create() first loads this holder class.
   */
  private static final class InstanceHolder {
    static final ParentalControlGroupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ParentalControlGroupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
