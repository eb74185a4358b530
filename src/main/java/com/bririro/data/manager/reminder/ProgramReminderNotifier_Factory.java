/*
 * Builds ProgramReminderNotifier objects for Dagger: the Context provider given to the constructor
 * or to create is queried on each get call, and the Context it returns goes to newInstance, which
 * calls the notifier's constructor.
 */
package com.bririro.data.manager.reminder;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class ProgramReminderNotifier_Factory implements Factory<ProgramReminderNotifier> {
  private final Provider<Context> contextProvider;

  public ProgramReminderNotifier_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProgramReminderNotifier get() {
    // Nothing is cached here, so each get call builds a new notifier and asks the provider again.
    return newInstance(contextProvider.get());
  }

  public static ProgramReminderNotifier_Factory create(Provider<Context> contextProvider) {
    return new ProgramReminderNotifier_Factory(contextProvider);
  }

  public static ProgramReminderNotifier newInstance(Context context) {
    return new ProgramReminderNotifier(context);
  }
}
