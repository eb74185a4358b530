package com.bririro.app;

import androidx.lifecycle.SavedStateHandle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.internal.GeneratedComponent;
import java.util.Collections;
import java.util.Map;

/**
 * Stands in for the activity component that Hilt would generate, reduced to what
 * hiltViewModel() reads from it: the set of @HiltViewModel classes (none), so Hilt's
 * factory hands every view model to the activity's defaultViewModelProviderFactory.
 */
public final class ManualHiltActivityComponent
        implements GeneratedComponent, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint {
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
        return Collections.emptyMap();
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
        return new ViewModelComponentBuilder() {
            @Override public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) { return this; }
            @Override public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) { return this; }
            @Override public ViewModelComponent build() {
                throw new UnsupportedOperationException("no @HiltViewModel bindings: views models come from the activity's factory");
            }
        };
    }
}
