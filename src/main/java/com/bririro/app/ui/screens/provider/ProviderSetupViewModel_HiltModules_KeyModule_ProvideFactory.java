/*
 * Wraps KeyModule.provide() as a stateless Dagger Factory. The static provide() delegates to the
 * module, and get() boxes its true result for the Factory<Boolean> contract.
 */
package com.bririro.app.ui.screens.provider;

import dagger.internal.Factory;

public final class ProviderSetupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProviderSetupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProviderSetupViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * A holder class defers creating the singleton until create() first touches it.
   */
  private static final class InstanceHolder {
    static final ProviderSetupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProviderSetupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
