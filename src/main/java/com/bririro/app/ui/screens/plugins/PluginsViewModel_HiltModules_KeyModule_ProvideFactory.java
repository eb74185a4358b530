/*
 * Exposes KeyModule.provide() as a Dagger Factory. create() returns one shared instance kept in a
 * nested holder class, and get() boxes the constant true from provide().
 */
package com.bririro.app.ui.screens.plugins;

import dagger.internal.Factory;

public final class PluginsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PluginsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PluginsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE once, during class initialization on the first create() call.
   */
  private static final class InstanceHolder {
    static final PluginsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PluginsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
