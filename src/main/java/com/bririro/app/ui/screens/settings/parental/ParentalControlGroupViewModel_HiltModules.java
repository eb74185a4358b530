/*
 * Hooks ParentalControlGroupViewModel into Dagger multibinding. BindsModule maps its class key to
 * the ViewModel instance, and KeyModule maps the identical key to true.
 */
package com.bririro.app.ui.screens.settings.parental;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ParentalControlGroupViewModel_HiltModules {
  private ParentalControlGroupViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key is the class name, so the ViewModel class need not be loaded just to build the map.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ParentalControlGroupViewModel.class)
    public abstract ViewModel binds(ParentalControlGroupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true, so this map carries only the set of registered keys.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ParentalControlGroupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
